package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

/**
 *  This ENUM represents the communication mode of the device, which the user can set on the start page.
 */
enum class DeviceMode(textId: Int) {
    /** Define which textId should be used for string resource for the enum */
    NONE(R.string.none),
    /** Define which textId should be used for string resource for the enum */
    SEND(R.string.send),
    /** Define which textId should be used for string resource for the enum */
    RECEIVE(R.string.receive);

    // ID from string resource
    val textId: Int

    /**
     * These helpers only forward to AppSettings. The enum keeps no copy of the mode, so a read
     * returns whatever was last stored there.
     */
    companion object {
        fun getDeviceMode(preferences: AppSettings) : DeviceMode {
            return preferences.getDeviceMode()
        }

        fun setDeviceMode(deviceMode: DeviceMode, preferences: AppSettings)  {
            preferences.setDeviceMode(deviceMode)
        }
    }

    /**
     * Each constant's textId must name a string resource shown for that mode.
     */
    init {
        this.textId = textId
    }
}
