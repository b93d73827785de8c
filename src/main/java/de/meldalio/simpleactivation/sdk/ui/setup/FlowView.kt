/*
 * Callback through which a chosen device mode leaves the chooser screen.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode

interface FlowView {
    fun onDeviceModeSelected(deviceMode: DeviceMode)
}
