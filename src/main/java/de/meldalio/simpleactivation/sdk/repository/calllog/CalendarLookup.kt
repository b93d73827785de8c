/*
 * Adds to a calendar Restorer the ability to check whether a calendar is present and to find its
 * provider id.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Restorer

/**
 * Adds calendar lookup capability
 */
interface CalendarLookup : Restorer<Calendar> {

    fun exists(calendar: Calendar): Boolean

    fun findCalendarId(calendar: Calendar): Long
}
