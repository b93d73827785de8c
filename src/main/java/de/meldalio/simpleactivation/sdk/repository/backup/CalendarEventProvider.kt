/*
 * Declares how calendar events are loaded: as lightweight backup entries per calendar id, or as
 * full events with optional attendee and reminder details, alongside Provider's backup items.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupCalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface CalendarEventProvider : Provider<BackupCalendarEvent> {
    fun loadBackupEvents(calendarId: Long): List<BackupCalendarEvent>
    fun loadEvents(
        calendarId: Long,
        withDetails: Boolean
    ): List<CalendarEvent>
}
