/*
 * Reads the device call log through the ContentResolver for backup. provideBackupItems lists every
 * call row as a BackupCall holding a per-row URI, a size from SizeProvider and the call date.
 * getCall later takes such a URI, uses its last path segment as the call ID and loads that row
 * into a Call.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog

import de.meldalio.simpleactivation.sdk.repository.model.BackupCall
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.CallLogContractColumns

class CallLogProvider(private val context: Context, private val sizeProvider: SizeProvider) :
    BackupCallProvider {
    /**
     * Queries every column of every row at the given URI and moves to the first row, so callers
     * can read it at once in a do-while loop guarded by a count check.
     */
    private fun queryCallLog(uri: Uri): Cursor {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        if (cursor?.isBeforeFirst == true) {
            cursor.moveToFirst()
        }

        return cursor!!
    }

    override fun getCall(callUri: Uri): Call? {
        var call: Call? = null
        val projection = arrayOf(
            CallLogContractColumns.CALL_ID, CallLogContractColumns.CALL_CACHED_NAME,
            CallLogContractColumns.CALL_CACHED_NUMBER_LABEL,
            CallLogContractColumns.CALL_CACHED_NUMBER_TYPE, CallLogContractColumns.CALL_DATE,
            CallLogContractColumns.CALL_DURATION, CallLogContractColumns.CALL_IS_READ,
            CallLogContractColumns.CALL_NEW, CallLogContractColumns.CALL_NUMBER,
            CallLogContractColumns.CALL_TYPE
        )
        // The last path segment is the row ID: for a URI built by provideBackupItems as the calls
        // URI followed by /42, it is 42.
        val id = callUri.lastPathSegment
        val callLogCur = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection,
            "${CallLogContractColumns.CALL_ID} = ?", arrayOf(id.toString()), null
        )

        callLogCur?.let {
            // From the initial position, moveToNext lands on the first matching row; with no
            // match, call stays null and null is returned.
            if (it.moveToNext()) {
                val callId = it.getLong(it.getColumnIndex(CallLogContractColumns.CALL_ID))
                val name = it.getString(it.getColumnIndex(CallLogContractColumns.CALL_CACHED_NAME))
                val label = it.getString(it.getColumnIndex(CallLogContractColumns.CALL_CACHED_NUMBER_LABEL))
                val type = it.getInt(it.getColumnIndex(CallLogContractColumns.CALL_CACHED_NUMBER_TYPE))
                val date = it.getLong(it.getColumnIndex(CallLogContractColumns.CALL_DATE))
                val duration = it.getLong(it.getColumnIndex(CallLogContractColumns.CALL_DURATION))
                val isRead = it.getInt(it.getColumnIndex(CallLogContractColumns.CALL_IS_READ))
                val isNew = it.getInt(it.getColumnIndex(CallLogContractColumns.CALL_NEW))
                val number = it.getString(it.getColumnIndex(CallLogContractColumns.CALL_NUMBER))
                val callType = it.getInt(it.getColumnIndex(CallLogContractColumns.CALL_TYPE))

                call = Call(
                    callId,
                    name,
                    label,
                    type,
                    date,
                    duration,
                    isRead,
                    isNew,
                    number,
                    callType
                )
            }
            // The cursor is closed whether or not a row was found.
            it.close()
        }
        return call
    }

    override fun provideBackupItems(): List<BackupCall> {
        val backupCallItems = mutableListOf<BackupCall>()
        val calUri = CallLog.Calls.CONTENT_URI
        queryCallLog(calUri).use { cur ->
            if (cur.count > 0) {
                do {
                    val callLogId = cur.getLong(cur.getColumnIndex(CallLogContractColumns.CALL_ID))
                    val callLogDateLong = cur.getLong(cur.getColumnIndex(CallLogContractColumns.CALL_DATE))
                    // Builds the per-call URI from the row ID, so getCall can recover the ID from
                    // its last segment.
                    val callLogUri = Uri.parse("${CallLog.Calls.CONTENT_URI}/$callLogId")
                    // getSize takes no argument, so each item gets whatever it returns at that
                    // moment rather than a value read from this row.
                    val callSize = sizeProvider.getSize()
                    backupCallItems.add(BackupCall(callLogUri, callSize, callLogDateLong))
                } while (cur.moveToNext())
            }
        }

        return backupCallItems
    }
}
