/*
 * Registers a backed-up calendar's metadata, not its events, with the Android calendar provider
 * and finds calendars there again. queryCalendar is the shared lookup behind exists and
 * findCalendarId, and it matches on account name, account type, name and display name. restore
 * inserts the calendar and then reuses findCalendarId to log the new id.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.CalendarContract
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.Category
import java.io.File
import timber.log.Timber

/**
 * Handles Calendar registration (metadata, not events)
 */
internal class CalendarRestorer(
    private val context: Context,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener
) : CalendarLookup {

    /**
     * A null cursor from the provider is replaced by an empty MatrixCursor with the same column.
     * Callers can then iterate and close it without null checks and simply see no match.
     */
    private fun queryCalendar(calendar: de.meldalio.simpleactivation.sdk.repository.model.Calendar): Cursor {
        val columns = arrayOf(
            CalendarContractColumns.CALENDAR_ID
        )

        val conditions = CalendarContractColumns.CALENDAR_ACCOUNT_NAME + " =? AND " +
            CalendarContractColumns.CALENDAR_ACCOUNT_TYPE + " =? AND " +
            CalendarContractColumns.CALENDAR_NAME + " =? AND " +
            CalendarContractColumns.CALENDAR_DISPLAY_NAME + " =?"

        val arguments = arrayOf(
            calendar.accountName,
            calendar.accountType,
            calendar.name,
            calendar.displayName
        )

        return context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            columns,
            conditions,
            arguments,
            null
        ) ?: MatrixCursor(columns)
    }

    /**
     * Calendars are inserted through a sync-adapter URI that carries the account name and type, so
     * those are added as query parameters beside the values.
     */
    override fun restore(item: de.meldalio.simpleactivation.sdk.repository.model.Calendar) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(CalendarContractColumns.CALENDAR_ACCOUNT_NAME, item.accountName)
            put(CalendarContractColumns.CALENDAR_ACCOUNT_TYPE, item.accountType)
            put(CalendarContractColumns.CALENDAR_NAME, item.name)
            put(CalendarContractColumns.CALENDAR_DISPLAY_NAME, item.displayName)
            put(CalendarContractColumns.CALENDAR_COLOR, item.color)
            put(CalendarContractColumns.CALENDAR_ACCESS_LEVEL, item.accessLevel)
            put(CalendarContractColumns.CALENDAR_OWNER_ACCOUNT, item.ownerAccount)
            put(CalendarContractColumns.CALENDAR_SYNC_EVENTS, item.syncEvents)
            put(CalendarContractColumns.CALENDAR_TIME_ZONE, item.timeZone)
            put(CalendarContractColumns.CALENDAR_ALLOWED_REMINDERS, item.allowedReminders)
            put(CalendarContractColumns.CALENDAR_ALLOWED_AVAILABILITY, item.allowedAvailability)
            put(CalendarContractColumns.CALENDAR_ATTENDEE_TYPES, item.allowedAttendeeTypes)
        }
        val builder = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        builder.appendQueryParameter(CalendarContractColumns.CALENDAR_ACCOUNT_NAME, item.accountName)
        builder.appendQueryParameter(CalendarContractColumns.CALENDAR_ACCOUNT_TYPE, item.accountType)
        builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")

        val uri = resolver.insert(builder.build(), values)
        // Re-queries by the same four fields only to log the id, and -1 here means the inserted
        // row was not found.
        val id = findCalendarId(item)
        Timber.d("[CalendarRestorer] Calendar restored - Uri: $uri, id: $id")
    }

    /**
     * Returns true as soon as one matching calendar row exists.
     */
    override fun exists(calendar: de.meldalio.simpleactivation.sdk.repository.model.Calendar): Boolean {
        queryCalendar(calendar).use { cursor ->
            while (cursor.moveToNext()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the _ID of the first matching calendar, or -1 when none matches, the same not-found
     * value that restoreEvents checks for.
     */
    override fun findCalendarId(calendar: de.meldalio.simpleactivation.sdk.repository.model.Calendar): Long {
        queryCalendar(calendar).use { cursor ->
            while (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(CalendarContractColumns.CALENDAR_ID))
            }
        }
        return -1L
    }

    /**
     * Backup files for this restorer live in the storage manager's CALENDAR category directory.
     */
    override val persistenceFile: File
        get() = storageManager.getCategoryDirectory(Category.CALENDAR)
}
