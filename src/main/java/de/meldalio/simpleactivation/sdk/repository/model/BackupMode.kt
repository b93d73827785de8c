package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

/**
 * Defines if a backup must be generated or restored.
 */
enum class BackupMode(val textId: Int) {
    /** default value. The backup mode was not set. */
    NONE(R.string.none),

    /** Creates a smartphone backup for rollout. */
    CREATE_SMART_PHONE(R.string.backup),

    /** Creates a desktop backup for rollout. */
    CREATE_DESKTOP(R.string.backup),

    /** Restores a smartphone backup for the activation task. */
    RESTORE_SMART_PHONE(R.string.restore),

    /** Restores a desktop backup for the activation task. */
    RESTORE_DESKTOP(R.string.restore);

    /**
     * Both helpers only forward to AppSettings.backupMode and keep no state of their own.
     */
    companion object {
        /**
         * Gets the currently stored backup value.
         *
         * @param preferences app settings
         * @return backup mode
         */
        fun getBackupMode(preferences: AppSettings): BackupMode {
            return preferences.backupMode
        }

        /**
         * Sets the backup value into app settings.
         *
         * @param backupMode the backup mode that should be stored.
         * @param preferences app settings
         */
        fun setBackupMode(backupMode: BackupMode, preferences: AppSettings) {
            preferences.setBackupMode(backupMode)
        }
    }
}
