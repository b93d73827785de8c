package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Persister
import java.io.IOException

/**
 * Extends the generic Persister with a lookup of stored events for one calendar.
 */
interface CalendarEventPersister : Persister<CalendarEvent> {
    @Throws(IOException::class)
    fun getEventsByCalendarId(calendarId: Long): List<CalendarEvent>
}
