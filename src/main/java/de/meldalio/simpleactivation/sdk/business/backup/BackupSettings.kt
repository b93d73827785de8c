package de.meldalio.simpleactivation.sdk.business.backup

import de.meldalio.simpleactivation.sdk.repository.model.Size

class BackupSettings : BackupFileNames() {
    /**
     * This state lives in the companion object, so all instances and callers share one part
     * counter and one backup name.
     */
    companion object {
        // The index of the current part counting from 1 on.
        private var partIndex = 0

        // Part of the name of a backup - its timestamp.
        // The full name is of type PART_<index>_SA_Backup_<timestamp>.zip
        private var backupName: String? = null

        private val backupSizeLimit = Size.MB * 500L
        private val partSizeLimit = Size.MB * 100L
        fun maxBackupSize(): Long {
            return backupSizeLimit
        }

        /* Returns the part size limit (100 MB). */
        fun maxPartSize(): Long {
            return partSizeLimit
        }

        /* Resets the backup, so the next created names will first part names. */
        fun reset() {
            // Must run before backupPath or infoPath, because until then backupName is null
            // and would appear as "null" in the name.
            backupName = timestamp()
            partIndex = 0
        }

        /* Returns the name of the next part file of a backup. */
        val backupPath: String get() {
            // Increments before building the name, so the first call after a reset yields
            // PART_1_SA_Backup_<timestamp>.zip.
            partIndex += 1
            return "PART_" + partIndex + "_SA_Backup_" + backupName + ".zip"
        }

        /* Returns the name of the last part file of a backup. */
        val infoPath: String get() {
            // Uses the same timestamp as the parts, so every part of one backup can be grouped by
            // name.
            return "END_SA_Backup_$backupName.zip"
        }
    }
}
