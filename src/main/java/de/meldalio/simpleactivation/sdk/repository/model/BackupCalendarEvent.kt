/*
 * Models a calendar event for backup; backupUri returns eventUri, and eventSize stays mutable.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupCalendarEvent(
    val eventUri: Uri,
    val eventTitle: String,
    var eventSize: Long,
) : BackupItem {
    override val backupUri: Uri get() = eventUri
}
