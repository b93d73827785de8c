/*
 * Presents the switch-old-device screen: attaching a view sets its title, and a Next click reads
 * the device mode from the stored app settings and hands it to the view.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract.SwitchOldDevicePresenter
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract.SwitchOldDeviceView

/**
 * Implementation of presenter in a context of switch device mode
 */
class SwitchOldDevicePresenterImpl(
    private val preferences: AppSettings
) : SwitchOldDevicePresenter {

    /**
     * Set by attachView; calling onNextClicked before any attach would throw, because the lateinit
     * is still unset.
     */
    lateinit var view: SwitchOldDeviceView

    override fun attachView(view: SwitchOldDeviceView) {
        this.view = view
        this.view.showTitle(R.string.switch_old_device_title)
    }

    override fun onNextClicked() {
        val deviceMode = DeviceMode.getDeviceMode(preferences)
        view.showDeviceMode(deviceMode)
    }
}
