package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Keeps call entries in memory and writes them as one JSON array to the call log category file.
 */
internal class CallLogPersisterImpl(private val storageManager: FileRepository) : CallLogPersister {

    fun addItem(item: Call) {
        cachedItems.add(item)
    }

    override fun cacheItem(item: Call) = addItem(item)

    override fun clear() = cachedItems.clear()

    @Throws(IOException::class)
    override fun getPersistedItems(): List<Call> {
        val calls = mutableListOf<Call>()
        val fileHandle = storageManager.getCategoryDirectory(Category.CALL_LOG)
        // Read failures surface as IOException. Only JSON parsing errors are caught below.
        val jsonItems: String = Okio.buffer(Okio.source(fileHandle)).use { it.readUtf8() }

        try {
            val callsArray = JsonParser().parse(jsonItems)
            // A non-array or unparseable file yields an empty list. A mid-array failure keeps the
            // calls parsed so far.
            if (callsArray != null && callsArray.isJsonArray) {
                val array = callsArray.asJsonArray
                array.forEach{ it ->
                    calls.add(BackupUtils.fromJson(it.toString(), Call::class.java)) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return calls
    }

    @Throws(IOException::class)
    override fun persistCachedItems() {
        val fileHandle = storageManager.getCategoryDirectory(Category.CALL_LOG)
        // Overwrite mode, so each persist replaces what the file already holds with one array.
        val source = Okio.buffer(Okio.sink(fileHandle))

        val json: String = BackupUtils.toJson(cachedItems)
        source.writeUtf8(json)
        Timber.d("[CallLogPersister] Call log stored locally")
        source.flush()
        source.close()
    }

    companion object {
        /**
         * Companion storage: one cache shared by all instances, emptied only by clear().
         */
        private val cachedItems = ArrayList<Call>()
    }
}
