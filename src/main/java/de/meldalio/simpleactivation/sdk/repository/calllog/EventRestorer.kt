/*
 * Extends Restorer for calendar events with a bulk restore that takes the target calendar id, a
 * display name and counts used to scale reported progress.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Restorer

interface EventRestorer : Restorer<CalendarEvent> {

    @Throws(InterruptedException::class)
    fun restoreEvents(
        calendarId: Long,
        calendarName: String,
        events: List<CalendarEvent>,
        calendarCount: Int,
        eventPhases: Int,
        eventPropertiesCount: Int
    )
}
