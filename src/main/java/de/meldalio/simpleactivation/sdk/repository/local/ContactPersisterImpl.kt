package de.meldalio.simpleactivation.sdk.repository.local

import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Keeps contacts in memory and writes them as one JSON array to the contacts category file.
 */
internal class ContactPersisterImpl(private val storageManager: FileRepository) : ContactPersister {

    fun addItem(item: Contact) {
        cachedItems.add(item)
    }

    override fun cacheItem(item: Contact) = addItem(item)

    override fun clear() = cachedItems.clear()

    @Throws(IOException::class)
    override fun getPersistedItems(): List<Contact> {
        val contacts = mutableListOf<Contact>()
        val fileHandle = storageManager.getCategoryDirectory(Category.CONTACTS)
        // A missing or unreadable file throws IOException. Only the JSON parsing below is caught.
        val jsonItems: String = Okio.buffer(Okio.source(fileHandle)).use { it.readUtf8() }

        try {
            val contactsArray = JsonParser().parse(jsonItems)
            // Non-array or unparseable content gives an empty list. A failure partway keeps the
            // contacts already added.
            if (contactsArray != null && contactsArray.isJsonArray) {
                val array = contactsArray.asJsonArray
                array.forEach{ it ->
                    contacts.add(BackupUtils.fromJson(it.toString(), Contact::class.java)) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return contacts
    }

    @Throws(IOException::class)
    override fun persistCachedItems() {
        val fileHandle = storageManager.getCategoryDirectory(Category.CONTACTS)
        // Overwrite mode, so each persist replaces what the file already holds with one array.
        val source = Okio.buffer(Okio.sink(fileHandle))

        val json: String = BackupUtils.toJson(cachedItems)
        source.writeUtf8(json)
        Timber.d("[ContactPersister] Contacts stored locally")
        source.flush()
        source.close()
    }

    companion object {
        /**
         * Lives in the companion object, so every instance shares it. It holds its items until
         * clear().
         */
        private var cachedItems = ArrayList<Contact>()
    }
}
