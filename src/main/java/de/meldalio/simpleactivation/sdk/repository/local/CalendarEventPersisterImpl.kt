package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Writes events to one file per calendar, located by getPagePath(calendarId).
 */
internal class CalendarEventPersisterImpl(private val storageManager: FileRepository) : CalendarEventPersister {

    @Throws(IOException::class)
    override fun getEventsByCalendarId(calendarId: Long): List<CalendarEvent> {
        val events = mutableListOf<CalendarEvent>()
        val fileHandle = storageManager.getPagePath(calendarId)
        // A missing or unreadable file throws IOException. Only the JSON parsing below is caught.
        val jsonItems: String = Okio.buffer(Okio.source(fileHandle)).use { it.readUtf8() }

        try {
            val eventsArray = JsonParser().parse(jsonItems)
            // Non-array or unparseable content returns an empty list. A failure mid-array keeps
            // the events already added.
            if (eventsArray != null && eventsArray.isJsonArray) {
                val array = eventsArray.asJsonArray
                array.forEach{ it ->
                    events.add(BackupUtils.fromJson(it.toString(), CalendarEvent::class.java)) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return events
    }

    fun addItem(item: CalendarEvent) {
        cachedItems.add(item)
    }

    override fun cacheItem(item: CalendarEvent) = addItem(item)

    override fun clear() = cachedItems.clear()

    override fun getPersistedItems(): List<CalendarEvent> {
        TODO("not implemented")
    }

    @Throws(IOException::class)
    override fun persistCachedItems() {
        // Events of each calendar are written to that calendar's own file
        val sortedItems: Map<Long, List<CalendarEvent>> = cachedItems.groupBy { it.calendarId }
        for ((calendarId, calendarEvents) in sortedItems) {
            val fileHandle = storageManager.getPagePath(calendarId)
            // Overwrite mode, so each persist replaces what the file already holds with one array.
            val source = Okio.buffer(Okio.sink(fileHandle))
            val json: String = BackupUtils.toJson(calendarEvents)
            source.writeUtf8(json)
            Timber.d("[CalendarEventPersister] Calendar events stored locally - calendarId: " + calendarId)
            source.flush()
            source.close()
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object. Persisting does not empty it.
         */
        private val cachedItems = ArrayList<CalendarEvent>()
    }


}
