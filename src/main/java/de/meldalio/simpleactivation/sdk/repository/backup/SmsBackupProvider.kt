/*
 * Reads the device SMS content provider for backups. provideBackupItems walks every row of the SMS
 * content Uri and emits a light BackupSms for each message. Each BackupSms holds only a
 * per-message content Uri, the fixed SMS size estimate and the message date. getSms later takes
 * one of those Uris, extracts the trailing id and queries the provider again to load the full Sms
 * with all its columns.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import de.meldalio.simpleactivation.sdk.repository.model.BackupSms
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_ADDRESS
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_BODY
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_DATE
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_DATE_SENT
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_ERROR_CODE
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_ID
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_LOCKED
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_PERSON
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_PROTOCOL
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_READ
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_REPLY_PATH_PRESENT
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_SEEN
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_SERVICE_CENTER
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_STATUS
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_SUBJECT
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_SUBSCRIPTION_ID
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_THREAD_ID
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns.Companion.SMS_TYPE

/**
 * Provider that gets the default Android SMS database and creates a list of valid backup items.
 */
class SmsBackupProvider(private val context: Context,
                        private val sizeProvider: SizeProvider): SmsProvider {
    /**
     * Private method to query the Cursor and return it in memory.
     *
     * @param uri Content Uri to query.
     *
     * @return Cursor moved to its first row.
     */
    private fun queryCursor(uri: Uri): Cursor {
        val resolver = context.contentResolver
        // A null query result is replaced by an empty MatrixCursor with no columns, so callers
        // always get a non-null cursor; in that case count is 0.
        val cursor = resolver.query(uri, null, null, null, null) ?: MatrixCursor(arrayOf<String>())
        // Positions the cursor on row 0 so provideBackupItems can read it before calling
        // moveToNext. On an empty cursor this returns false and changes nothing.
        cursor?.moveToFirst()
        return cursor
    }

    override fun getSms(uri: Uri): Sms? {
        val id = uri.lastPathSegment
        val cursor = context.contentResolver.query(SmsProvider.SmsUris.contentUri,
                null, SMS_ID + " = ?", arrayOf(id.toString()), null)

        cursor?.use {
            // The first moveToNext moves from before the first row to row 0. The return inside the
            // loop means only the first matching row is read, and no rows leads to null.
            while (it.moveToNext()) {
                // getColumnIndex returns -1 for a column the provider lacks.
                val smsId = it.getLong(it.getColumnIndex(SMS_ID))
                val smsAddress = it.getString(it.getColumnIndex(SMS_ADDRESS))
                val smsBody = it.getString(it.getColumnIndex(SMS_BODY))
                val smsDate = it.getLong(it.getColumnIndex(SMS_DATE))
                val smsDateSent = it.getLong(it.getColumnIndex(SMS_DATE_SENT))
                val smsErrorCode = it.getInt(it.getColumnIndex(SMS_ERROR_CODE))
                val locked = it.getInt(it.getColumnIndex(SMS_LOCKED))
                val person = it.getInt(it.getColumnIndex(SMS_PERSON))
                val isRead = it.getInt(it.getColumnIndex(SMS_READ))
                val seen = it.getInt(it.getColumnIndex(SMS_SEEN))
                val subject = it.getString(it.getColumnIndex(SMS_SUBJECT))
                val type = it.getInt(it.getColumnIndex(SMS_TYPE))
                val protocol = it.getInt(it.getColumnIndex(SMS_PROTOCOL))
                val replyPathPresent = it.getInt(it.getColumnIndex(SMS_REPLY_PATH_PRESENT))
                val serviceCenter = it.getString(it.getColumnIndex(SMS_SERVICE_CENTER))
                val status = it.getInt(it.getColumnIndex(SMS_STATUS))
                val threadId = it.getInt(it.getColumnIndex(SMS_THREAD_ID))

                // The subscription column is read only from API 22 (LOLLIPOP_MR1); older devices
                // get -1.
                val subscriptionId: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    it.getLong(it.getColumnIndex(SMS_SUBSCRIPTION_ID))
                } else {
                    -1
                }

                return Sms(smsId, smsAddress, smsBody, smsDate, smsDateSent, smsErrorCode,
                        locked, person, isRead, seen, subject, type, protocol, replyPathPresent,
                        serviceCenter, status, subscriptionId, threadId)

            }
        }

        return null
    }

    override fun provideBackupItems(): List<BackupSms> {
        val smsLogs = mutableListOf<BackupSms>()
        // use closes the cursor even when reading a row throws.
        queryCursor(SmsProvider.SmsUris.contentUri).use {
            // The do-while reads row 0 before advancing, which relies on queryCursor having moved
            // to the first row. The count check keeps an empty cursor from reading a row that does
            // not exist.
            if (it.count > 0) {
                do {
                    val date = it.getLong(it.getColumnIndex(SMS_DATE))
                    val id = it.getLong(it.getColumnIndex(SMS_ID))
                    val path = SmsProvider.SmsUris.contentRoot + "/" + id
                    // Each message counts as the fixed SMS size, 25 KB with DefaultSizeProvider,
                    // whatever its body length.
                    val size = sizeProvider.getSmsSize()
                    smsLogs += BackupSms(Uri.parse(path), size, date)
                } while(it.moveToNext())
            }
        }
        return smsLogs
    }
}
