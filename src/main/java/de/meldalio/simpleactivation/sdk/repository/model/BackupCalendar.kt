/*
 * Models a calendar for backup, with mutable size and events; its backupUri is calendarUri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupCalendar(
    val calendarUri: Uri,
    val calendarName: String,
    var calendarSize: Long,
    var events: List<BackupCalendarEvent>
) : BackupItem {
    override val backupUri: Uri get() = calendarUri
}
