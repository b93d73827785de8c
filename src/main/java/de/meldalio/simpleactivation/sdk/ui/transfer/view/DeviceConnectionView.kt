/*
 * Inflates a layout holding an old-device image, a new-device image and a center image between
 * them, then fills those images from XML attributes read through the theme. Construction inflates
 * the layout before handling attributes, because applyAttributes looks up child views that exist
 * only after inflation. The center image can be spun with startCenterRotation and stopped with
 * stopCenterRotation, and a device-type row is shown or hidden by a boolean attribute.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class DeviceConnectionView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Expects the layout to be inflated already. A drawable attribute that is not set yields null,
     * which clears that image instead of keeping the layout's own drawable.
     */
    fun applyAttributes(context: Context?, attributeSet: TypedArray) {
        val oldDeviceImage = findViewById<ImageView>(R.id.oldDeviceImage)
        val oldDeviceImageDrawable =
            attributeSet.getDrawable(R.styleable.DeviceConnectionView_dcvOldDevice)
        oldDeviceImage.setImageDrawable(oldDeviceImageDrawable)

        val newDeviceImage = findViewById<ImageView>(R.id.newDeviceImage)
        val newDeviceImageDrawable =
            attributeSet.getDrawable(R.styleable.DeviceConnectionView_dcvNewDevice)
        newDeviceImage.setImageDrawable(newDeviceImageDrawable)

        val centerImage = findViewById<ImageView>(R.id.centerImage)
        val centerImageDrawable =
            attributeSet.getDrawable(R.styleable.DeviceConnectionView_dcvCenterImage)
        centerImage.setImageDrawable(centerImageDrawable)
        findViewById<ImageView>(R.id.centerImage).showView()

        if (attributeSet.getBoolean(R.styleable.DeviceConnectionView_dcvCenterRotation, false)) {
            startCenterRotation(context)
        }

        // Both boolean attributes default to false, so without them the center image stays still
        // and the device-type row is hidden.
        if (attributeSet.getBoolean(R.styleable.DeviceConnectionView_dcvShowDevicesIndicator, false)) {
            findViewById<LinearLayout>(R.id.deviceTypeLayout).showView()
        }else{
            findViewById<LinearLayout>(R.id.deviceTypeLayout).hideView()
        }
    }

    fun startCenterRotation(context: Context?) {
        val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation)
        findViewById<ImageView>(R.id.centerImage).startAnimation(rotateAnimation)
    }

    fun stopCenterRotation() {
        findViewById<ImageView>(R.id.centerImage).clearAnimation()
    }

    fun initView(context: Context?, attrs: AttributeSet?) {
        inflate(context, R.layout.device_connection_layout, this)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // With a null context or theme no attributes are read, and the inflated views keep
        // whatever the layout defines.
        var typedArray: TypedArray? = null
        if (context != null) {
            context.theme?.let {
                typedArray = it.obtainStyledAttributes(attrs, R.styleable.DeviceConnectionView, 0, 0)
            }
        }
        typedArray?.let { applyAttributes(context, it) }
        typedArray?.recycle()
    }

    init {
        initView(context, attrs)
    }
}
