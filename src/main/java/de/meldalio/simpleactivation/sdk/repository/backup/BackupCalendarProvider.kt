/*
 * Declares a Provider of BackupCalendar items that can also resolve a calendar URI to a Calendar,
 * or null.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.net.Uri

import de.meldalio.simpleactivation.sdk.repository.model.BackupCalendar
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface BackupCalendarProvider : Provider<BackupCalendar> {
    fun getCalendar(calendarUri: Uri): Calendar?
}
