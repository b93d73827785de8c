package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode

/**
 * Fragment callback for the selected device mode
 */
interface SwitchOldDeviceCallback {
    /**
     * Called when device mode is selected
     *
     * @param deviceMode Selected device mode
     */
    fun onDeviceModeSelected(deviceMode: DeviceMode)


}
