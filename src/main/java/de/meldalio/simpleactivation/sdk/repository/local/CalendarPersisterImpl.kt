package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Keeps calendars in memory and writes them as a single JSON array to the calendar category file.
 */
internal class CalendarPersisterImpl(private val storageManager: FileRepository) : CalendarPersister {

    fun addItem(item: Calendar) {
        cachedItems.add(item)
    }

    override fun cacheItem(item: Calendar) = addItem(item)

    override fun clear() = cachedItems.clear()

    @Throws(IOException::class)
    override fun persistCachedItems() {
        val fileHandle = storageManager.getCategoryDirectory(Category.CALENDAR)
        // The sink truncates, so earlier file content is replaced by this array.
        val source = Okio.buffer(Okio.sink(fileHandle))

        val json: String = BackupUtils.toJson(cachedItems)
        source.writeUtf8(json)
        Timber.d("[CalendarPersister] Calendars stored locally")
        source.flush()
        source.close()
    }

    @Throws(IOException::class)
    override fun getPersistedItems(): List<Calendar> {
        val calendars = mutableListOf<Calendar>()
        val fileHandle = storageManager.getCategoryDirectory(Category.CALENDAR)
        // A missing or unreadable file throws IOException. Only the JSON parsing below is caught.
        val jsonItems: String = Okio.buffer(Okio.source(fileHandle)).use { it.readUtf8() }

        try {
            // Content that is not a JSON array, or does not parse, gives an empty list. A failure
            // partway keeps the elements already added.
            val calendarsArray = JsonParser().parse(jsonItems)
            if (calendarsArray != null && calendarsArray.isJsonArray) {
                val array = calendarsArray.asJsonArray
                array.forEach{ it ->
                    calendars.add(BackupUtils.fromJson(it.toString(), Calendar::class.java)) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return calendars
    }

    companion object {
        /**
         * Lives in the companion object, so all instances share one cache. It keeps its items
         * until clear() is called.
         */
        private val cachedItems = ArrayList<Calendar>()
    }
}
