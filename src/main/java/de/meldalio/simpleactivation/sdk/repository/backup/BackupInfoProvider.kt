/*
 * Contract for anything that lists existing backups as BackupInfo entries.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo

interface BackupInfoProvider {
    fun listBackupInfos(): List<BackupInfo>
}
