/*
 * Splits the device-mode screen into a view the presenter drives (title, toast, permission
 * requests, connection animation, closing) and presenter callbacks for the view's button clicks
 * and permission results.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.BasePresenter
import de.meldalio.simpleactivation.sdk.ui.MvpView

interface DeviceModeContract {
    interface DeviceModeView : MvpView {
        fun showDeviceMode(deviceMode: DeviceMode)
        fun askPermissions(permissions: List<String>)
        fun setToolbarTitle(titleRes: Int)
        fun showToast(messageRes: Int)
        fun showConnectionView()
        fun hideConnectionView()
        fun closeScreen()
    }

    interface DeviceModePresenter : BasePresenter<DeviceModeView> {
        fun onSendSelected()
        fun onReceiveSelected()
        fun onPermissionDenied()
        fun onPermissionGranted()
    }
}
