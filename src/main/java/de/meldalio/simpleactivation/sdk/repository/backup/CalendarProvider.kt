/*
 * Reads calendars from the Android calendar provider. getCalendar loads one calendar's metadata
 * from its URI. provideBackupItems walks every calendar and asks the injected
 * CalendarEventProvider for each one's backup events. A calendar becomes a backup item only if it
 * has a display name and at least one titled event, and its size is one medium item plus one small
 * item per event. getCalendar does not load events, so its event list starts empty.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract

import de.meldalio.simpleactivation.sdk.repository.model.BackupCalendar
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent

import timber.log.Timber

internal class CalendarProvider(
    private val context: Context,
    private val calendarEventProvider: CalendarEventProvider,
    private val sizeProvider: SizeProvider
) : BackupCalendarProvider {

    /**
     * Queries the URI with no projection, selection or sort order, so all columns and rows come
     * back; it positions the cursor on the first row and throws if the resolver returns null.
     */
    private fun openCursor(uri: Uri): Cursor {
        val cursor = context.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        )

        if (cursor != null && cursor.isBeforeFirst) {
            cursor.moveToFirst()
        }

        return checkNotNull(cursor)
    }

    /**
     * Looks up the calendar whose id is the URI's last path segment, so a calendars URI ending in
     * /7 queries id 7; returns null when the cursor is null or no row matches.
     */
    override fun getCalendar(uri: Uri): Calendar? {
        var calendar: Calendar? = null

        val projection = arrayOf(
            CalendarContractColumns.CALENDAR_ID,
            CalendarContractColumns.CALENDAR_ACCOUNT_NAME,
            CalendarContractColumns.CALENDAR_ACCOUNT_TYPE,
            CalendarContractColumns.CALENDAR_NAME,
            CalendarContractColumns.CALENDAR_DISPLAY_NAME,
            CalendarContractColumns.CALENDAR_COLOR,
            CalendarContractColumns.CALENDAR_ACCESS_LEVEL,
            CalendarContractColumns.CALENDAR_OWNER_ACCOUNT,
            CalendarContractColumns.CALENDAR_SYNC_EVENTS,
            CalendarContractColumns.CALENDAR_TIME_ZONE,
            CalendarContractColumns.CALENDAR_ALLOWED_REMINDERS,
            CalendarContractColumns.CALENDAR_ALLOWED_AVAILABILITY,
            CalendarContractColumns.CALENDAR_ATTENDEE_TYPES
        )

        val calendarId = uri.lastPathSegment

        val cursor = context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContractColumns.CALENDAR_ID} = ?",
            arrayOf(calendarId.toString()),
            null
        )

        if (cursor != null) {
            // Only the first matching row is used; the cursor starts before its first row, so a
            // single moveToNext lands on it.
            if (cursor.moveToNext()) {
                val id =
                    cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ID))
                val accountName =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ACCOUNT_NAME))
                val accountType =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ACCOUNT_TYPE))
                val color =
                    cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_COLOR))
                val accessLevel =
                    cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ACCESS_LEVEL))
                val ownerAccount =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_OWNER_ACCOUNT))
                val syncEvents =
                    cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_SYNC_EVENTS))
                val timezone =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_TIME_ZONE))
                val allowedReminders =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ALLOWED_REMINDERS))
                val allowedAvailability =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ALLOWED_AVAILABILITY))
                val attendeeTypes =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ATTENDEE_TYPES))

                val events: MutableList<CalendarEvent> = mutableListOf()

                // Name and display name are passed as null here and set below, once the name
                // fallback has been resolved.
                calendar = Calendar(
                    id,
                    accountName,
                    accountType,
                    null,
                    null,
                    color = color,
                    accessLevel = accessLevel,
                    ownerAccount = ownerAccount,
                    syncEvents = syncEvents,
                    timeZone = timezone,
                    allowedReminders = allowedReminders,
                    allowedAvailability = allowedAvailability,
                    allowedAttendeeTypes = attendeeTypes,
                    events = events
                )

                val name = cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_NAME))
                val displayName =
                    cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_DISPLAY_NAME))

                // A null name falls back to the display name, so a row with a null name and the
                // display name "Work" ends up with both fields set to "Work".
                if (name != null) {
                    calendar.name = name
                } else {
                    calendar.name = displayName
                }
                calendar.displayName = displayName
            }

            // The cursor is closed whether or not a row matched.
            cursor.close()
        }

        Timber.d("[CalendarProvider] Retrieved with id ${calendar?.id}")

        return calendar
    }

    /**
     * Returns one BackupCalendar per calendar that has a display name and at least one backup
     * event; calendars with no titled events are left out entirely.
     */
    override fun provideBackupItems(): List<BackupCalendar> {
        val calendars: MutableList<BackupCalendar> = mutableListOf()

        // openCursor fetches every column, but only the id and the display name are read here.
        openCursor(CalendarContract.Calendars.CONTENT_URI).use { cursor ->
            if (cursor.count > 0) {
                do {
                    val calendarId =
                        cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ID))
                    val calendarUri =
                        Uri.parse("${CalendarContract.Calendars.CONTENT_URI}/$calendarId")
                    val displayName =
                        cursor.getString(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_DISPLAY_NAME))

                    // Calendars without a display name are skipped before any event query runs.
                    if (displayName != null) {
                        val calendar = BackupCalendar(
                            calendarUri = calendarUri,
                            calendarName = displayName,
                            calendarSize = 0,
                            events = listOf()
                        )

                        // Runs one events query per named calendar while the calendar cursor is
                        // still open.
                        val events =
                            calendarEventProvider.loadBackupEvents(calendarId = calendarId)

                        if (events.isNotEmpty()) {
                            calendar.events = events

                            // The size is one medium item for the calendar plus one small item per
                            // event; with a medium size of 10 and a small size of 2, five events
                            // give 10 + 5 * 2 = 20.
                            calendar.calendarSize =
                                (sizeProvider.getMediumItemSize() + (events.size * sizeProvider.getSmallItemSize())).toLong()

                            calendars.add(calendar)
                        }
                    }
                } while (cursor.moveToNext())
            }
        }

        return calendars
    }
}
