package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.StatusEvent

/**
 * This event is emitted when a backup file from the desktop has been found.
 *
 * @param fileName The name of the backup file.
 * @param date The backup date, formatted for display.
 * @param time The backup time, formatted for display.
 * @param backupFileSize The size of the backup file in bytes.
 */
data class EventBackupFileReceived(
        val fileName: String,
        val date: String,
        val time: String,
        val backupFileSize: Long
) : StatusEvent
