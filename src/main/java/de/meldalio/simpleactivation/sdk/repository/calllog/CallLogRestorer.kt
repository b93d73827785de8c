/*
 * Writes backed-up Call records back into the Android call log. restoreCalls splits the list into
 * chunks and turns each Call into an insert operation. It applies each chunk as one batch on the
 * call log provider, then reports combined progress to the BackupListener. That progress blends
 * the phase index with the share of calls done within the current phase. The backup directory
 * comes from the FileRepository for the call log category.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.CallLog
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.core.navigation.SequenceChunker
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.CallLogContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import timber.log.Timber
import java.io.File

// TODO: Should not override #restore method, instead, use #restoreCalls
internal class CallLogRestorer(
    private val context: Context,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener
) : BatchRestorer {

    companion object {
        /**
         * Inserts per applyBatch call, so 120 calls go in as chunks of 50, 50 and 20.
         */
        private const val CHUNK_SIZE = 50
    }

    /**
     * Adds the finished phases' share to this phase's share of calls done. For example, phase 1 of
     * 2 with 50 of 100 calls gives 50 + 5000 / 200 = 75. totalPhase and total must be non-zero for
     * p2's integer division.
     */
    private fun computeProgressPercent(currentPhaseIndex: Int, current: Int, total: Int, totalPhase: Int): Int {
        val p1 = (currentPhaseIndex * 100.0f) / totalPhase
        // Integer division of the rounded value
        val p2 = Math.round(current * 100.0f) / (totalPhase * total)

        return Math.round(p1) + p2
    }

    /**
     * A failing batch is only logged, so the caller goes on with the next chunk and still counts
     * this one in progress. applyBatch takes an ArrayList, hence the copy.
     */
    private fun executeBatch(contentResolver: ContentResolver, batch: List<ContentProviderOperation>) {
        try {
            contentResolver.applyBatch(CallLog.AUTHORITY, ArrayList(batch))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.w(ex.message)
        }
    }

    /**
     * Maps the eight Call fields to call log columns as a single insert into CallLog.Calls.
     */
    fun buildInsertOperation(item: Call): ContentProviderOperation {
        val contentValues = ContentValues().apply {
            put(CallLogContractColumns.CALL_CACHED_NAME, item.cachedName)
            put(CallLogContractColumns.CALL_CACHED_NUMBER_LABEL, item.cachedNumberLabel)
            put(CallLogContractColumns.CALL_CACHED_NUMBER_TYPE, item.cachedNumberType)
            put(CallLogContractColumns.CALL_DATE, item.date)
            put(CallLogContractColumns.CALL_DURATION, item.duration)
            put(CallLogContractColumns.CALL_NEW, item.new)
            put(CallLogContractColumns.CALL_NUMBER, item.number)
            put(CallLogContractColumns.CALL_TYPE, item.type)
        }

        return ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI)
            .withValues(contentValues)
            .build()
    }

    fun buildInsertOperations(callGroup: List<Call>): List<ContentProviderOperation> {
        return callGroup.mapTo(ArrayList()) { buildInsertOperation(it) }
    }

    @Throws(InterruptedException::class)
    override fun restoreCalls(items: List<Call>, totalPhase: Int, currentPhaseIndex: Int) {
        val contentResolver = context.contentResolver
        var current = 0
        // An empty list sends no progress update at all, only a log line.
        if (items.isNotEmpty()) {
            Timber.d("[CallLogRestorer] ${items.size} calls to be restored")
            SequenceChunker.chunk(items.asSequence(), CHUNK_SIZE).forEach { group ->
                val batch = buildInsertOperations(group)
                executeBatch(contentResolver, batch)
                current += group.size
                val percent = computeProgressPercent(currentPhaseIndex, current, items.size, totalPhase)
                progressNotifier.onProgressUpdated(current, items.size, percent)
                // Thread.sleep is the call here that can raise the declared InterruptedException,
                // once per chunk.
                Thread.sleep(0)
            }
        } else {
            Timber.d("[CallLogRestorer] No calls to be restored")
        }
    }

    fun restoreCall(item: Call) {
        TODO("not implemented")
    }

    /**
     * Resolved again from the FileRepository on every read.
     */
    override val persistenceFile: File get() {
        return storageManager.getCategoryDirectory(Category.CALL_LOG)
    }

    override fun restore(item: Call) {
        restoreCall(item)
    }
}
