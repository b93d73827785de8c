/*
 * Restores backed-up SMS messages by inserting them into the SMS content provider in batches.
 * restoreAll splits the list into chunks of CHUNK_SIZE, turns each message into one insert
 * operation and applies each chunk as one batch. After each chunk it reports the running count and
 * overall percentage through the BackupListener. A failed batch is logged and skipped, and the
 * count still advances past it.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.core.navigation.SequenceChunker
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import de.meldalio.simpleactivation.sdk.repository.model.SmsContractColumns

import java.io.File

import timber.log.Timber

class SmsRestorer(
    private val context: Context,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener,
) : SmsBatchRestorer {

    override val persistenceFile: File get() {
        return storageManager.getCategoryDirectory(Category.SMS)
    }


    override fun restore(item: Sms) {
        TODO("not implemented")
    }

    @Throws(InterruptedException::class)
    override fun restoreAll(smsList: List<Sms>, total: Int, progressBase: Int) {
        val resolver = context.contentResolver
        if (smsList.isNotEmpty()) {
            Timber.d("[SmsRestorer] ${smsList.size} sms to be restored")
            var counter = 0
            // For 120 messages the chunks hold 50, 50 and 20, so counter reports 50, 100 and then
            // 120.
            for (chunk in SequenceChunker.chunk(smsList.asSequence(), CHUNK_SIZE)) {
                val operations = buildOperations(chunk)
                applyOperations(resolver, operations)
                counter += chunk.size
                val masterPercent = computeProgress(progressBase, counter, smsList.size, total)
                progressNotifier.onCountUpdated(counter, smsList.size, masterPercent)
                // The only call here that can throw the declared InterruptedException, letting an
                // interrupted restore stop between chunks.
                Thread.sleep(0)
            }
        } else {
            Timber.d("[SmsRestorer] No sms to be restored")
        }
    }

    private fun buildOperations(chunk: List<Sms>): List<ContentProviderOperation> {
        return chunk.map { buildInsertOperation(it) }
    }

    private fun applyOperations(resolver: ContentResolver, operations: List<ContentProviderOperation>) {
        try {
            // applyBatch takes an ArrayList, so the operations are copied into one; the whole
            // chunk goes in one call under the sms authority.
            resolver.applyBatch("sms", ArrayList(operations))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.w(ex.message)
        }
    }

    /**
     * Example: progressBase 1, total 4 and counter 50 of 120 messages give round(25f)=25 plus
     * 5000/480=10 by integer division, so 35.
     */
    private fun computeProgress(phaseStart: Int, processed: Int, itemCount: Int, total: Int) =
        Math.round(phaseStart * 100f / total) + Math.round(processed * 100f) / (total * itemCount)

    companion object {
        private const val CHUNK_SIZE = 50
    }

    private fun buildInsertOperation(item: Sms): ContentProviderOperation {
        val cv = ContentValues()

        // The subscription id is only written on API level 22 and above
        if (Build.VERSION.SDK_INT >= 22) {
            cv.put(SmsContractColumns.SMS_SUBSCRIPTION_ID, item.subscriptionId)
        }

        cv.put(SmsContractColumns.SMS_ADDRESS, item.address)
        cv.put(SmsContractColumns.SMS_BODY, item.body)
        cv.put(SmsContractColumns.SMS_DATE, item.date)
        cv.put(SmsContractColumns.SMS_DATE_SENT, item.dateSent)
        cv.put(SmsContractColumns.SMS_ERROR_CODE, item.errorCode)
        cv.put(SmsContractColumns.SMS_LOCKED, item.locked)
        cv.put(SmsContractColumns.SMS_PERSON, item.person)
        cv.put(SmsContractColumns.SMS_READ, item.read)
        cv.put(SmsContractColumns.SMS_SEEN, item.seen)
        cv.put(SmsContractColumns.SMS_SUBJECT, item.subject)
        cv.put(SmsContractColumns.SMS_TYPE, item.type)
        cv.put(SmsContractColumns.SMS_PROTOCOL, item.protocol)
        cv.put(SmsContractColumns.SMS_REPLY_PATH_PRESENT, item.replyPathPresent)
        cv.put(SmsContractColumns.SMS_SERVICE_CENTER, item.serviceCenter)
        cv.put(SmsContractColumns.SMS_STATUS, item.status)
        cv.put(SmsContractColumns.SMS_THREAD_ID, item.threadId)

        // Each message becomes one insert against SmsProvider's content URI; threadId is written
        // as stored, with no lookup of an existing thread.
        return ContentProviderOperation
            .newInsert(SmsProvider.SmsUris.contentUri)
            .withValues(cv)
            .build()
    }

}
