/*
 * Chooses the welcome activity's first destination from the device mode stored in settings and the
 * connection state of the matching transfer channel. A stored SEND or RECEIVE mode resumes only
 * while its writer or reader is connected. Otherwise the mode is reset to NONE and the app info
 * screen is shown.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder.WelcomePresenter
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder.WelcomeView

class WelcomePresenterImpl(private val preferences: AppSettings,
                           private val readProtocol: TransferProtocol,
                           private val writeProtocol: TransferWriter) : WelcomePresenter {

    /**
     * Set by attachView, which must run before checkDeviceMode.
     */
    lateinit var view: WelcomeView

    override fun attachView(view: WelcomeView) {
        this.view = view
    }

    override fun checkDeviceMode() {
        DeviceMode.getDeviceMode(preferences).also {
            when(it) {
                DeviceMode.SEND -> {
                    // Example: mode SEND with the writer disconnected stores NONE, so the next
                    // check goes straight to the app info screen instead of trying send again.
                    if(writeProtocol.isConnected()) {
                        view.openSend()
                    } else {
                        DeviceMode.setDeviceMode(DeviceMode.NONE, preferences)
                        view.showAppInfo()
                    }
                }
                DeviceMode.RECEIVE -> {
                    if(readProtocol.isConnected()) {
                        view.openReceive()
                    } else {
                        DeviceMode.setDeviceMode(DeviceMode.NONE, preferences)
                        view.showAppInfo()
                    }
                }
                DeviceMode.NONE -> {
                    DeviceMode.setDeviceMode(DeviceMode.NONE, preferences)
                    view.showAppInfo()
                }
            }
        }
    }
}
