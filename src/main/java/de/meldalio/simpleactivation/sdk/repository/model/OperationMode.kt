package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

/**
 * Defines if the SDK runs a phone-to-phone transfer or a backup.
 */
enum class OperationMode {
    /** default value. The operation mode was not set. */
    NONE,

    /** Data is transferred from one phone to another. */
    TRANSFER,

    /** A backup is created or restored. */
    BACKUP;

    /**
     * Both helpers only forward to AppSettings and keep no state of their own.
     */
    companion object {
        fun getOperationMode(preferences: AppSettings): OperationMode {
            return preferences.getOperationMode()
        }

        fun setOperationMode(operationMode: OperationMode, preferences: AppSettings) {
            preferences.setOperationMode(operationMode)
        }
    }
}
