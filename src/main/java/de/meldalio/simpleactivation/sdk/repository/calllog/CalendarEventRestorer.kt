/*
 * Writes backed-up calendar events into the Android calendar provider for one target calendar and
 * reports progress as it goes. restoreEvents drives the work. It splits the event list into
 * chunks, turns each chunk into event insert operations and applies them as one batch. It then
 * finds the new rows again with findEventId and builds attendee and reminder inserts for a second
 * batch. The three build*Insert methods each produce one ContentProviderOperation, and applyBatch
 * sends a list of them under the calendar authority. After each chunk the running count becomes a
 * percentage that is passed to the BackupListener.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.CalendarContract
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.core.navigation.SequenceChunker
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.CalendarContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.EventAttendee
import de.meldalio.simpleactivation.sdk.repository.model.EventReminder
import java.io.File
import kotlin.math.roundToInt
import timber.log.Timber

internal class CalendarEventRestorer(
    private val context: Context,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener
) : EventRestorer {

    override val persistenceFile: File
        get() = TODO("not implemented")

    override fun restore(item: CalendarEvent) {
        TODO("not implemented")
    }

    /**
     * Produces one event insert per event, in chunk order, all targeting calendarId. Nothing is
     * written to the provider until this list reaches applyBatch.
     */
    private fun buildEventOperations(eventsChunk: List<CalendarEvent>, calendarId: Long): List<ContentProviderOperation> {
        val operations = mutableListOf<ContentProviderOperation>()
        eventsChunk.forEach {
            val operation = buildEventInsert(calendarId, it)
            operations.add(operation)
        }
        Timber.d("[CalendarEventRestorer] ${operations.size} events were restored")
        return operations
    }

    /**
     * Runs the operations as one provider batch, and ContentResolver.applyBatch needs an
     * ArrayList, hence the copy. Any exception is logged and not rethrown, so the caller goes on
     * to its next batch either way.
     */
    private fun applyBatch(resolver: ContentResolver, operations: List<ContentProviderOperation>) {
        try {
            resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(operations))
            Timber.d("[CalendarEventRestorer] Batch request - ${operations.size} operations executed successfully under ${CalendarContract.AUTHORITY} authority")
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.w(e.message)
        }
    }

    /**
     * Builds attendee and reminder inserts for events already written to the provider. Each
     * event's row id is looked up with findEventId, so this must run after the chunk's event batch
     * is applied. An event with no matching row (-1) gets no detail rows.
     */
    private fun buildDetailOperations(eventsChunk: List<CalendarEvent>, calendarId: Long): List<ContentProviderOperation> {
        val operations = mutableListOf<ContentProviderOperation>()
        eventsChunk.forEach {
            val eventId = findEventId(calendarId, it)
            if (eventId != -1L) {
                if (it.hasAttendees()) {
                    it.attendees.forEach { attendee ->
                        val operation = buildAttendeeInsert(eventId, attendee)
                        operations.add(operation)
                    }
                }
                if (it.hasReminders()) {
                    it.reminders.forEach { reminder ->
                        val operation = buildReminderInsert(eventId, reminder)
                        operations.add(operation)
                    }
                }
            }
        }
        Timber.d("[CalendarEventRestorer] ${operations.size} event details were restored")
        return operations
    }

    /**
     * Maps every backed-up event field onto its Events column, and null fields are passed through
     * as values. Yield is allowed so the provider may yield between operations of a large batch.
     */
    fun buildEventInsert(calendarId: Long, event: CalendarEvent): ContentProviderOperation {
        val builder = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).apply {
            withValue(CalendarContractColumns.EVENT_CALENDAR_ID, calendarId)
            withValue(CalendarContractColumns.EVENT_ORGANIZER, event.organizer)
            withValue(CalendarContractColumns.EVENT_TITLE, event.title)
            withValue(CalendarContractColumns.EVENT_LOCATION, event.location)
            withValue(CalendarContractColumns.EVENT_DESCRIPTION, event.description)
            withValue(CalendarContractColumns.EVENT_COLOR, event.color)
            withValue(CalendarContractColumns.EVENT_DTSTART, event.dtStart)
            withValue(CalendarContractColumns.EVENT_TIMEZONE, event.timezone)
            withValue(CalendarContractColumns.EVENT_ALL_DAY, event.allDay)
            withValue(CalendarContractColumns.EVENT_RRULE, event.rRule)
            withValue(CalendarContractColumns.EVENT_RDATE, event.rDate)
            withValue(CalendarContractColumns.EVENT_EXRULE, event.exRule)
            withValue(CalendarContractColumns.EVENT_EXDATE, event.exDate)
            withValue(CalendarContractColumns.EVENT_ORIGINAL_ID, event.originalId)
            withValue(CalendarContractColumns.EVENT_ORIGINAL_SYNC_ID, event.originalSyncId)
            withValue(CalendarContractColumns.EVENT_ORIGINAL_INSTANCE_TIME, event.originalInstanceTime)
            withValue(CalendarContractColumns.EVENT_ORIGINAL_ALL_DAY, event.originalAllDay)
            withValue(CalendarContractColumns.EVENT_ACCESS_LEVEL, event.accessLevel)
            withValue(CalendarContractColumns.EVENT_AVAILABILITY, event.availability)
            withValue(CalendarContractColumns.EVENT_GUESTS_CAN_MODIFY, event.guestsCanModify)
            withValue(CalendarContractColumns.EVENT_GUESTS_CAN_INVITE_OTHERS, event.guestsCanInviteOthers)
            withValue(CalendarContractColumns.EVENT_GUESTS_CAN_SEE_GUESTS, event.guestsCanSeeGuests)
            withValue(CalendarContractColumns.EVENT_CUSTOM_APP_PACKAGE, event.customAppPackage)
            withValue(CalendarContractColumns.EVENT_CUSTOM_APP_URI, event.customAppUri)
            withValue(CalendarContractColumns.EVENT_UID_2445, event.uid2445)
            // never ever set both DTEND _and_ DURATION for the same event
            val key: String
            val value: Any?
            if (event.duration != null) {
                key = CalendarContractColumns.EVENT_DURATION
                value = event.duration
            } else {
                key = CalendarContractColumns.EVENT_DTEND
                value = event.dtEnd
            }
            withValue(key, value)
            withYieldAllowed(true)
        }
        return builder.build()
    }

    /**
     * The attendee row is tied to its event only through eventId, which must be an existing Events
     * row id such as one returned by findEventId.
     */
    fun buildAttendeeInsert(eventId: Long, attendee: EventAttendee): ContentProviderOperation {
        val builder = ContentProviderOperation.newInsert(CalendarContract.Attendees.CONTENT_URI).apply {
            withValue(CalendarContractColumns.ATTENDEE_EVENT_ID, eventId)
            withValue(CalendarContractColumns.ATTENDEE_NAME, attendee.name)
            withValue(CalendarContractColumns.ATTENDEE_EMAIL, attendee.email)
            withValue(CalendarContractColumns.ATTENDEE_RELATIONSHIP, attendee.relationship)
            withValue(CalendarContractColumns.ATTENDEE_TYPE, attendee.type)
            withValue(CalendarContractColumns.ATTENDEE_STATUS, attendee.status)
            withYieldAllowed(true)
        }
        return builder.build()
    }

    /**
     * Like buildAttendeeInsert, this links the reminder row to an existing event by eventId.
     */
    fun buildReminderInsert(eventId: Long, reminder: EventReminder): ContentProviderOperation {
        val builder = ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI).apply {
            withValue(CalendarContractColumns.REMINDER_EVENT_ID, eventId)
            withValue(CalendarContractColumns.REMINDER_MINUTES, reminder.minutes)
            withValue(CalendarContractColumns.REMINDER_METHOD, reminder.method)
            withYieldAllowed(true)
        }
        return builder.build()
    }

    /**
     * Restores events into calendarId in chunks and reports progress after each chunk. A
     * calendarId of -1 skips all work, and an empty list does nothing. The percentage is divided
     * by calendarCount and eventPhases, so several calendars and phases share one range, and is
     * then offset by eventPropertiesCount.
     */
    @Throws(InterruptedException::class)
    override fun restoreEvents(
        calendarId: Long,
        calendarName: String,
        events: List<CalendarEvent>,
        calendarCount: Int,
        eventPhases: Int,
        eventPropertiesCount: Int
    ) {
        val resolver = context.contentResolver
        var eventCount = 0
        if (calendarId != -1L) {
            if (events.isNotEmpty()) {
                Timber.d("[CalendarEventRestorer] ${events.size} events to be restored")
                // events are inserted in chunks of 20, first the events, then their attendees and reminders
                SequenceChunker.chunk(events.asSequence(), 20).forEach { event ->
                    val eventOperations = buildEventOperations(event, calendarId)
                    applyBatch(resolver, eventOperations)
                    // Details go in a second batch after the events, so that findEventId can see
                    // the rows just inserted.
                    val attendeesOperations = buildDetailOperations(event, calendarId)
                    applyBatch(resolver, attendeesOperations)
                    eventCount += event.size
                    // Example: with 50 events, calendarCount 2 and eventPhases 2, the first chunk
                    // of 20 gives 20 * 100 / (2 * 2 * 50) = 10. After the last chunk the value is
                    // 50 * 100 / 200 = 25, this calendar's share of one phase.
                    val total = (eventCount * 100f / (calendarCount * eventPhases * events.size)).roundToInt()
                    // eventPropertiesCount is added as a fixed offset on top of this calendar's
                    // own percentage.
                    val progress = (total + eventPropertiesCount)
                    progressNotifier.onItemProgress(calendarName, eventCount, progress)
                    // Thread.sleep declares InterruptedException, which restoreEvents passes on to
                    // its caller as its @Throws states.
                    Thread.sleep(0)
                }
            }
        } else {
            Timber.d("[CalendarEventRestorer] No events to be restored")
        }
    }

    /**
     * Finds the provider row for an event by calendar id, organizer, title, start time and
     * timezone. Returns the first match's _ID, or -1 when nothing matches or the query gives no
     * cursor. Events that share all five values resolve to the same row.
     */
    fun findEventId(calendarId: Long, calendarEvent: CalendarEvent): Long {
        val columns = arrayOf(
            CalendarContractColumns.EVENT_ID
        )

        val conditions = CalendarContractColumns.EVENT_CALENDAR_ID + " =? AND " +
            CalendarContractColumns.EVENT_ORGANIZER + " =? AND " +
            CalendarContractColumns.EVENT_TITLE + " =? AND " +
            CalendarContractColumns.EVENT_DTSTART + " =? AND " +
            CalendarContractColumns.EVENT_TIMEZONE + " =?"

        val arguments = arrayOf(
            calendarId.toString(),
            calendarEvent.organizer,
            calendarEvent.title,
            calendarEvent.dtStart.toString(),
            calendarEvent.timezone.toString()
        )
        val cursor = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            columns,
            conditions,
            arguments,
            null
        )
        // use closes the cursor even on the early return from inside the loop.
        cursor?.use {
            while (it.moveToNext()) {
                return it.getLong(it.getColumnIndex(CalendarContractColumns.EVENT_ID))
            }
        }
        return -1L
    }
}
