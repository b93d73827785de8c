/*
 * Inflates a layout with separate send and receive sections and offers setters for their progress
 * numbers and for the visibility of their content areas.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class TransferStatusView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun inflateLayout() {
        inflate(context, R.layout.transfer_status_layout, this)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * The send section is made visible on the first progress update, and the value is written as a
     * bare number with no unit added.
     */
    fun setSendProgress(progress: Int) {
        val layout = findViewById<LinearLayout>(R.id.sendTransferLayout)
        layout.showView()

        val progressText = findViewById<TextView>(R.id.sendProgress)
        progressText.text = progress.toString()
    }

    fun setReceiveProgress(progress: Int) {
        val layout = findViewById<LinearLayout>(R.id.receiveTransferLayout)
        layout.showView()

        val progressText = findViewById<TextView>(R.id.receiveProgress)
        progressText.text = progress.toString()
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
     * receive content area only.
     */
    fun setVisibilityForReceiveTypeView(visibility: Int) {
        val layout = findViewById<FrameLayout>(R.id.receiveContentLayout)
        layout.visibility = visibility
    }

    fun setVisibilityForSendTypeView(visibility: Int) {
        val layout = findViewById<FrameLayout>(R.id.sendContentLayout)
        layout.visibility = visibility
    }

    init {
        inflateLayout()
    }
}
