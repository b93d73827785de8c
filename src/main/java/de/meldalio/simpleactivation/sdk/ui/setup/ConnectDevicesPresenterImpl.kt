/*
 * Drives the connect-devices flow: on a fresh start it shows the mode chooser, and after a mode is
 * chosen it opens the old-device screen.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract.ConnectDevicesPresenter
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract.ConnectDevicesView

class ConnectDevicesPresenterImpl(private var preferences: AppSettings) : ConnectDevicesPresenter {

    /**
     * attachView must run before create or onModeSelected, both of which use this view.
     */
    lateinit var view: ConnectDevicesView
    private var deviceMode: DeviceMode = DeviceMode.NONE

    override fun attachView(view: ConnectDevicesView) {
        this.view = view
        view.setTitle(R.string.connect_devices_title)
    }

    override fun onModeSelected(mode: DeviceMode) {
        this.deviceMode = mode

        view.openSwitchOldDevice()

        view.onDevicesConnected()
    }

    override fun create(bundle: Bundle?) {
        if (bundle == null) {
            view.showChooser()
        } else {
            // Expects the bundle written by saveState; if the key is absent the cast fails.
            this.deviceMode = bundle.getSerializable(ConnectDevicesContract.key) as DeviceMode
        }
    }

    /**
     * Stores the current mode, which stays NONE until onModeSelected runs.
     */
    override fun saveState(out: Bundle) {
        out.putSerializable(ConnectDevicesContract.key, deviceMode)
    }

}
