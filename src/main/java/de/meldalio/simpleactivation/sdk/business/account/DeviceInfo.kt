package de.meldalio.simpleactivation.sdk.business.account

import android.content.pm.PackageManager
import android.os.Build

/**
 * Exposes device facts through TaskStatus: progress is the API level, finished means a Huawei
 * device, and successful means API 26 or later.
 */
class DeviceInfo(
        private val packageManager: PackageManager
): TaskStatus {

    companion object {
        private const val USB_ANDROID_START_SDK = 26 // Android O
    }

    /**
     * Get the manufacturer of the device
     */
    fun getManufacturer(): String {
        return Build.MANUFACTURER.toString()
    }

    /**
     * Get the SDK Version (Build API number)
     */
    override fun getProgress(): Int {
        return Build.VERSION.SDK_INT
    }

    override fun isFinished(): Boolean {
        // Upper-casing first means "Huawei" and "HUAWEI" both match.
        return getManufacturer().toUpperCase() == "HUAWEI"
    }

    /**
     * Check if the device is at least Android 8
     */
    override fun isSuccessful(): Boolean {
        // For example, API 25 gives false, while API 26 and above give true.
        return getProgress() >= USB_ANDROID_START_SDK
    }
}
