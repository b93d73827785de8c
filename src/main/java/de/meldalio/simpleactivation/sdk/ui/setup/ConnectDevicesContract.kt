/*
 * Defines the view and presenter roles for the setup flow that connects devices, plus the Bundle
 * key under which the chosen device mode is saved and restored.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface ConnectDevicesContract {
    interface ConnectDevicesView : MvpView {
        fun showChooser()
        fun openSwitchOldDevice()
        fun onDevicesConnected()
        fun setTitle(titleRes: Int)
    }

    interface ConnectDevicesPresenter : Presenter<ConnectDevicesView> {
        fun onModeSelected(deviceMode: DeviceMode)
    }

    companion object Keys {
        val key = "key_device_mode"
    }
}
