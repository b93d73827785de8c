package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Keeps settings in memory and writes them as one JSON array to the settings category file.
 */
internal class SettingsPersisterImpl(private val storageManager: FileRepository) : SettingsPersister {

    fun addItem(item: SettingsItem) {
        cachedItems.add(item)
    }

    override fun cacheItem(item: SettingsItem) = addItem(item)

    override fun clear() = cachedItems.clear()

    @Throws(IOException::class)
    override fun getPersistedItems(): List<SettingsItem> {
        val settings = mutableListOf<SettingsItem>()
        val fileHandle = storageManager.getCategoryDirectory(Category.SETTINGS)
        // A missing or unreadable file throws IOException. Only the JSON parsing below is caught.
        val jsonItems: String = Okio.buffer(Okio.source(fileHandle)).use { it.readUtf8() }

        try {
            val settingsArray = JsonParser().parse(jsonItems)
            // Content that is not a JSON array, or fails to parse, gives an empty list. A failure
            // partway keeps earlier items.
            if (settingsArray != null && settingsArray.isJsonArray) {
                val array = settingsArray.asJsonArray
                array.forEach{ it ->
                    settings.add(BackupUtils.fromJson(it.toString(), SettingsItem::class.java)) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return settings
    }

    @Throws(IOException::class)
    override fun persistCachedItems() {
        val fileHandle = storageManager.getCategoryDirectory(Category.SETTINGS)
        // Overwrite mode, so each persist replaces what the file already holds with one array.
        val source = Okio.buffer(Okio.sink(fileHandle))

        val json: String = BackupUtils.toJson(cachedItems)
        source.writeUtf8(json)
        Timber.d("[SettingsPersister] Settings stored locally")
        source.flush()
        source.close()
    }

    companion object {
        /**
         * Companion storage means one cache shared by all instances, kept until clear() is called.
         */
        private var cachedItems = ArrayList<SettingsItem>()
    }
}
