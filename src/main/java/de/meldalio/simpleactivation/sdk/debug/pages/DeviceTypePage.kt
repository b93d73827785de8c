/*
 * Debug drawer page that switches the device between sending and receiving mode and restarts the
 * app so the new mode applies from launch. onCreateView keeps the drawer's context, checks the
 * radio button for the mode read from AppSettings, and wires each button to store its mode and
 * call relaunchApp. relaunchApp uses the stored context, so the view must be built before any
 * click.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import io.palaima.debugdrawer.base.DebugModule
import javax.inject.Inject
import timber.log.Timber

class DeviceTypePage : DebugModule {

    @Inject
    lateinit var preferences: AppSettings

    private lateinit var context: Context

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        // The relaunch runs from the screen that holds the drawer.
        context = parent.context
        val view = inflater.inflate(R.layout.dev_device_type_layout, parent, false)

        val senderButton: RadioButton = view.findViewById(R.id.senderRadioButton)
        val receiverButton: RadioButton = view.findViewById(R.id.receiverRadioButton)

        // With NONE, neither button is checked and the mode is only logged.
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> senderButton.isChecked = true
            DeviceMode.RECEIVE -> receiverButton.isChecked = true
            DeviceMode.NONE -> Timber.d("Device type: NONE - do nothing")
        }

        senderButton.setClickListenerSafe(View.OnClickListener {
            // The mode is written before relaunching, so the restarted app reads the new value.
            DeviceMode.setDeviceMode(DeviceMode.SEND, preferences)
            relaunchApp()
        })

        receiverButton.setClickListenerSafe(View.OnClickListener {
            DeviceMode.setDeviceMode(DeviceMode.RECEIVE, preferences)
            relaunchApp()
        })

        return view
    }

    private fun relaunchApp() {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        // finishAffinity closes this activity and those below it in the same task once the launch
        // intent has started; the cast needs the drawer's context to be an Activity.
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
        (context as Activity).finishAffinity()
    }

    override fun onOpened() {
        // Nothing to do
    }

    override fun onClosed() {
        // Nothing to do
    }

    override fun onPause() {
        // Nothing to do
    }

    override fun onResume() {
        // Nothing to do
    }

    override fun onStart() {
        // Nothing to do
    }

    override fun onStop() {
        // Nothing to do
    }
}
