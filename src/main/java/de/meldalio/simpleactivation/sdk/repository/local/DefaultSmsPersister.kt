package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Writes sms history to a json-file
 */
class DefaultSmsPersister(private val storageManager: FileRepository) : SmsPersister {

    companion object {

        // cache shared by all instances
        private val smsCache = ArrayList<Sms>()
    }

    override fun deleteFile() {
        val deleted = storageManager.getCategoryDirectory(Category.SMS).delete()
        Timber.d("SMS persistence file deleted: $deleted")
    }

    override fun cacheItem(item: Sms) {
        smsCache.add(item)
    }

    override fun clear() {
        smsCache.clear()
    }

    @Throws(IOException::class)
    override fun getPersistedItems(): List<Sms> {
        val data = ArrayList<Sms>()

        // The whole file is read before parsing, so a missing or unreadable file throws
        // IOException here, outside the catch below.
        val source = Okio.source(storageManager.getCategoryDirectory(Category.SMS))
        val reader = Okio.buffer(source).use { it.readUtf8() }

        // Any parse or mapping failure is only printed. The items mapped so far are returned, or
        // an empty list if none were.
        try {
            val element = JsonParser().parse(reader)

            // A JSON value that is not an array yields an empty list.
            if (element != null && element.isJsonArray) {
                for (each in element.asJsonArray) {
                    val json = each.toString()
                    data.add(BackupUtils.fromJson(json, Sms::class.java))
                }
            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return data
    }

    @Throws(IOException::class)
    override fun persistCachedItems() {
        // Writes the whole cache as one JSON array over the SMS file. The cache itself is not
        // cleared here.
        val sink = Okio.buffer(Okio.sink(storageManager.getCategoryDirectory(Category.SMS)))

        sink.writeUtf8(BackupUtils.toJson(smsCache))
        Timber.d("[SmsPersister] Sms history stored locally")
        sink.flush()
        sink.close()
    }
}
