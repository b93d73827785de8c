/*
 * Reads the events of one calendar from the Android calendar content provider in two forms:
 * lightweight backup entries (URI, title, fixed size) or full CalendarEvent objects that can
 * optionally be filled with attendees and reminders. Both loaders share queryEvents. It filters
 * the Events table by calendar_id and leaves the cursor on the first row, so each loader reads the
 * current row in a do/while loop guarded by count > 0. Attendee and reminder lookups run one extra
 * query each per event, keyed by the event id, and append their rows through addAttendee and
 * addReminder. Both loaders skip any row whose title is null.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract

import de.meldalio.simpleactivation.sdk.repository.model.BackupCalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.CalendarContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.EventAttendee
import de.meldalio.simpleactivation.sdk.repository.model.EventReminder

/**
 * Implements CalendarEventProvider on top of the context's content resolver; sizeProvider only
 * supplies the per-event size figure used in backup entries.
 */
internal class AndroidCalendarEventProvider(
    private val context: Context,
    private val sizeProvider: SizeProvider
) : CalendarEventProvider {

    /**
     * Queries the Events table for rows whose calendar_id equals the given id, passing the id as a
     * bind argument; the null sort order leaves row order to the provider.
     */
    private fun queryEvents(calendarId: Long): Cursor {
        // Every column that loadEvents and loadBackupEvents look up by name must be listed here,
        // because getColumnIndex can only find projected columns.
        val projection = arrayOf(
            CalendarContractColumns.EVENT_ID,
            CalendarContractColumns.EVENT_CALENDAR_ID,
            CalendarContractColumns.EVENT_ORGANIZER,
            CalendarContractColumns.EVENT_TITLE,
            CalendarContractColumns.EVENT_LOCATION,
            CalendarContractColumns.EVENT_DESCRIPTION,
            CalendarContractColumns.EVENT_COLOR,
            CalendarContractColumns.EVENT_DTSTART,
            CalendarContractColumns.EVENT_DTEND,
            CalendarContractColumns.EVENT_TIMEZONE,
            CalendarContractColumns.EVENT_END_TIMEZONE,
            CalendarContractColumns.EVENT_DURATION,
            CalendarContractColumns.EVENT_ALL_DAY,
            CalendarContractColumns.EVENT_RRULE,
            CalendarContractColumns.EVENT_RDATE,
            CalendarContractColumns.EVENT_EXRULE,
            CalendarContractColumns.EVENT_EXDATE,
            CalendarContractColumns.EVENT_ORIGINAL_ID,
            CalendarContractColumns.EVENT_ORIGINAL_SYNC_ID,
            CalendarContractColumns.EVENT_ORIGINAL_INSTANCE_TIME,
            CalendarContractColumns.EVENT_ORIGINAL_ALL_DAY,
            CalendarContractColumns.EVENT_ACCESS_LEVEL,
            CalendarContractColumns.EVENT_AVAILABILITY,
            CalendarContractColumns.EVENT_GUESTS_CAN_MODIFY,
            CalendarContractColumns.EVENT_GUESTS_CAN_INVITE_OTHERS,
            CalendarContractColumns.EVENT_GUESTS_CAN_SEE_GUESTS,
            CalendarContractColumns.EVENT_CUSTOM_APP_PACKAGE,
            CalendarContractColumns.EVENT_CUSTOM_APP_URI,
            CalendarContractColumns.EVENT_UID_2445
        )

        val cursor = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            "calendar_id=?",
            arrayOf(calendarId.toString()),
            null
        )

        // Moving to the first row here lets callers read the current row before their first
        // moveToNext; on an empty result moveToFirst returns false and count is 0, which callers
        // check before reading.
        if (cursor != null && cursor.isBeforeFirst) {
            cursor.moveToFirst()
        }

        // checkNotNull throws IllegalStateException when the resolver returns null, so callers
        // always receive a non-null cursor and can wrap it in use.
        return checkNotNull(cursor)
    }

    /**
     * Unlike queryEvents, this returns a nullable cursor still before its first row, so callers
     * must handle null and advance with while (moveToNext()).
     */
    private fun queryAttendees(eventId: Long): Cursor? {
        val projection = arrayOf(
            CalendarContractColumns.ATTENDEE_ID,
            CalendarContractColumns.ATTENDEE_EVENT_ID,
            CalendarContractColumns.ATTENDEE_NAME,
            CalendarContractColumns.ATTENDEE_EMAIL,
            CalendarContractColumns.ATTENDEE_RELATIONSHIP,
            CalendarContractColumns.ATTENDEE_TYPE,
            CalendarContractColumns.ATTENDEE_STATUS
        )

        return context.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            projection,
            "event_id=?",
            arrayOf(eventId.toString()),
            null
        )
    }

    /**
     * Same shape as queryAttendees but for the Reminders table: a nullable cursor before its first
     * row, filtered by event_id.
     */
    private fun queryReminders(eventId: Long): Cursor? {
        val projection = arrayOf(
            CalendarContractColumns.REMINDER_ID,
            CalendarContractColumns.REMINDER_EVENT_ID,
            CalendarContractColumns.REMINDER_MINUTES,
            CalendarContractColumns.REMINDER_METHOD
        )

        return context.contentResolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            projection,
            "event_id=?",
            arrayOf(eventId.toString()),
            null
        )
    }

    /**
     * Appends one EventAttendee per attendee row of the event, reading each field by column name
     * so the projection order does not matter; a null cursor adds nothing.
     */
    private fun addAttendees(event: CalendarEvent) {
        with(queryAttendees(event.id)) {
            this?.let { cursor ->
                while (cursor.moveToNext()) {
                    event.addAttendee(
                        EventAttendee(
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_ID)),
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_EVENT_ID)),
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_NAME)),
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_EMAIL)),
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_RELATIONSHIP)),
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_TYPE)),
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.ATTENDEE_STATUS)),
                        )
                    )
                }
                // Each event opens its own attendee cursor, so closing it here keeps open queries
                // from piling up across a long event list.
                cursor.close()
            }
        }
    }

    /**
     * Same pattern as addAttendees for reminders: one EventReminder per row, with minutes and
     * method read as ints, and the cursor closed after the loop.
     */
    private fun addReminders(event: CalendarEvent) {
        with(queryReminders(event.id)) {
            this?.let { cursor ->
                while (cursor.moveToNext()) {
                    event.addReminder(
                        EventReminder(
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.REMINDER_ID)),
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.REMINDER_EVENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.REMINDER_MINUTES)),
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.REMINDER_METHOD))
                        )
                    )
                }
                cursor.close()
            }
        }
    }

    /**
     * Builds one backup entry per titled event, made of its content URI, its title and a fixed
     * size from getSmallItemSize(); a calendar with 3 titled events yields 3 entries of equal
     * size, whatever their content.
     */
    override fun loadBackupEvents(calendarId: Long): List<BackupCalendarEvent> {
        val events: MutableList<BackupCalendarEvent> = mutableListOf()

        // use closes the events cursor even if reading a row throws.
        queryEvents(calendarId).use { cursor ->
            if (cursor.count > 0) {
                do {
                    val eventId =
                        cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_ID))
                    val title =
                        cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_TITLE))

                    // The URI is the Events content URI with the event id appended as its last
                    // path segment, so event id 42 gives the Events URI followed by /42.
                    val uri =
                        Uri.parse("${CalendarContract.Events.CONTENT_URI}/$eventId")

                    // Untitled events are dropped, so the result can be shorter than the cursor's
                    // row count.
                    if (title != null) {
                        events.add(
                            BackupCalendarEvent(
                                eventUri = uri,
                                eventTitle = title,
                                eventSize = sizeProvider.getSmallItemSize().toLong()
                            )
                        )
                    }
                } while (cursor.moveToNext())
            }
        }

        return events
    }

    /**
     * Maps each titled event row to a CalendarEvent that carries every projected column; with
     * withDetails false its attendee and reminder lists stay empty, and with true two more queries
     * per event fill them.
     */
    override fun loadEvents(calendarId: Long, withDetails: Boolean): List<CalendarEvent> {
        val events: MutableList<CalendarEvent> = mutableListOf()

        queryEvents(calendarId).use { cursor ->
            if (cursor.count > 0) {
                do {
                    val title =
                        cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_TITLE))
                    // Only titled rows are read further and turned into events; the id and all
                    // other columns are read only after this check passes.
                    if (title != null) {
                        val id =
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_ID))
                        val eventCalendarId =
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_CALENDAR_ID))
                        val organizer =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_ORGANIZER))
                        val location =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_LOCATION))
                        val description =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_DESCRIPTION))
                        val color =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_COLOR))
                        val dtstart =
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_DTSTART))
                        val dtend =
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_DTEND))
                        val timezone =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_TIMEZONE))
                        val endTimezone =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_END_TIMEZONE))
                        val duration =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_DURATION))
                        val allDay =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_ALL_DAY))
                        val rrule =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_RRULE))
                        val rdate =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_RDATE))
                        val exrule =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_EXRULE))
                        val exdate =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_EXDATE))
                        val originalId =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_ORIGINAL_ID))
                        val originalSyncId =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_ORIGINAL_SYNC_ID))
                        val originalInstanceTime =
                            cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.EVENT_ORIGINAL_INSTANCE_TIME))
                        val originalAllDay =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_ORIGINAL_ALL_DAY))
                        val accessLevel =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_ACCESS_LEVEL))
                        val availability =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_AVAILABILITY))
                        val guestsCanModify =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_GUESTS_CAN_MODIFY))
                        val guestsCanInviteOthers =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_GUESTS_CAN_INVITE_OTHERS))
                        val guestsCanSeeGuests =
                            cursor.getInt(cursor.getColumnIndex(CalendarContractColumns.EVENT_GUESTS_CAN_SEE_GUESTS))
                        val customAppPackage =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_CUSTOM_APP_PACKAGE))
                        val customAppUri =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_CUSTOM_APP_URI))
                        val uid2445 =
                            cursor.getString(cursor.getColumnIndex(CalendarContractColumns.EVENT_UID_2445))

                        // Fresh empty lists are passed in for each event; when withDetails is
                        // false nothing in this method adds to them.
                        val attendees: MutableList<EventAttendee> = mutableListOf()
                        val reminders: MutableList<EventReminder> = mutableListOf()

                        val calendarEvent = CalendarEvent(
                            id = id,
                            calendarId = eventCalendarId,
                            organizer = organizer,
                            title = title,
                            location = location,
                            description = description,
                            color = color,
                            dtStart = dtstart,
                            dtEnd = dtend,
                            timezone = timezone,
                            endTimezone = endTimezone,
                            duration = duration,
                            allDay = allDay,
                            rRule = rrule,
                            rDate = rdate,
                            exRule = exrule,
                            exDate = exdate,
                            originalId = originalId,
                            originalSyncId = originalSyncId,
                            originalInstanceTime = originalInstanceTime,
                            originalAllDay = originalAllDay,
                            accessLevel = accessLevel,
                            availability = availability,
                            guestsCanModify = guestsCanModify,
                            guestsCanInviteOthers = guestsCanInviteOthers,
                            guestsCanSeeGuests = guestsCanSeeGuests,
                            customAppPackage = customAppPackage,
                            customAppUri = customAppUri,
                            uid2445 = uid2445,
                            attendees = attendees,
                            reminders = reminders
                        )

                        // Detail loading costs two queries per event, so 50 titled events add 100
                        // content-resolver queries on top of the single events query, all while
                        // the events cursor is still open.
                        if (withDetails) {
                            addAttendees(event = calendarEvent)
                            addReminders(event = calendarEvent)
                        }

                        // Event hinzufügen
                        events.add(calendarEvent)
                    }
                } while (cursor.moveToNext())
            }
        }

        // The list keeps the provider's row order, minus the untitled rows.
        return events
    }

    override fun provideBackupItems(): List<BackupCalendarEvent> {
        TODO("not implemented")
    }
}
