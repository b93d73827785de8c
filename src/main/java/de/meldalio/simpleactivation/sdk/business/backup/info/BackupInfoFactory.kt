package de.meldalio.simpleactivation.sdk.business.backup.info

import de.meldalio.simpleactivation.sdk.repository.model.InfoData

/**
 * Builds the info data a backup starts with, before any category has been chosen.
 */
object BackupInfoFactory {
    fun create(): InfoData = InfoData(emptyList())
}
