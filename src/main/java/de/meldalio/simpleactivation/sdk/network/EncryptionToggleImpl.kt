package de.meldalio.simpleactivation.sdk.network

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

/**
 * The flag lives in AppSettings: setBackupEnabled stores it and isDeviceLocked reads it, which is
 * the value ZipEncryptionConfigurer and EncryptedZipPasswordApplier check.
 */
class EncryptionToggleImpl(private val preferences: AppSettings) : EncryptionToggle {

    override val isEnabled: Boolean
        get() = preferences.isDeviceLocked()

    override fun enable() {
        preferences.setBackupEnabled(true)
    }

    override fun disable() {
        preferences.setBackupEnabled(false)
    }

    override fun setUpEncryption() {
        enable()
    }
}
