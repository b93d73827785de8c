/*
 * Lets the user pick send or receive mode and makes sure the needed runtime permissions are
 * granted before the choice is passed on. Button clicks go to the presenter, which saves the mode
 * and then calls back either showDeviceMode or askPermissions. The permission dialog's answer
 * returns through onRequestPermissionsResult to the presenter's granted or denied handler. The
 * presenter is attached in onViewCreated, before the buttons get their click listeners.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract.DeviceModePresenter
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract.DeviceModeView
import de.meldalio.simpleactivation.sdk.ui.transfer.view.DeviceConnectionView
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource

class ChooseDeviceModeFragment : BaseSetupFragment<DeviceModeView, DeviceModePresenter>(), DeviceModeView {

    /**
     * Reached only once no permission is missing; hands the stored mode to the inherited
     * flowCallback.
     */
    override fun showDeviceMode(deviceMode: DeviceMode) {
        flowCallback.onDeviceModeSelected(deviceMode)
    }

    /**
     * The request runs asynchronously; the answer arrives later in onRequestPermissionsResult, not
     * as a return value.
     */
    override fun askPermissions(permissions: List<String>) {
        // 1444 is the request code checked in onRequestPermissionsResult
        requestPermissions(permissions.toTypedArray(), 1444)
    }

    override fun createPresenter() = SdkApplication.getGraph().deviceModePresenter

    /**
     * The cast assumes the fragment is attached to an AppCompatActivity; otherwise it throws.
     */
    override fun setToolbarTitle(titleRes: Int) = (activity as AppCompatActivity).setToolbarTitle(titleRes)

    /**
     * When the fragment is detached, activity is null and the toast is skipped.
     */
    override fun showToast(messageRes: Int) {
        activity?.let { it.showToastResource(messageRes) }
    }

    /**
     * requireView throws if the view has not been created, so the presenter may call this only
     * while the view exists.
     */
    override fun showConnectionView() {
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).startCenterRotation(context)
    }

    override fun hideConnectionView() {
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).stopCenterRotation()
    }

    override fun closeScreen() {
        activity?.let { it.restartToHelpApp() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.choose_devicemode_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Results for any other request code are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1444 -> {
                // Granted only if results exist and no entry is denied. An empty grantResults
                // array means the request was interrupted and counts as denied.
                val result = (grantResults.isNotEmpty() && grantResults.none { it == PackageManager.PERMISSION_DENIED})
                if (!result) {
                    presenter.onPermissionDenied()
                    return
                }
                presenter.onPermissionGranted()
            }
        }
    }

    /**
     * attachView sets the toolbar title through this view, so it runs only after the view has been
     * created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init presenter
        presenter.attachView(this)

        requireView().findViewById<Button>(R.id.sendButton).setClickListenerSafe(View.OnClickListener { presenter.onSendSelected() })
        requireView().findViewById<Button>(R.id.receiveButton).setClickListenerSafe(View.OnClickListener { presenter.onReceiveSelected() })
   }
}
