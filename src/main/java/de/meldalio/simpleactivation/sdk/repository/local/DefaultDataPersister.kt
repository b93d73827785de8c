package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Routes each call to the persister of one category. The add methods only fill in-memory caches,
 * while the persist methods write them to storage.
 */
class DefaultDataPersister(
    private val storageManager: FileRepository,
    private val contactPersister: ContactPersister,
    private val calendarPersister: CalendarPersister,
    private val calendarEventPersister: CalendarEventPersister,
    private val callLogPersister: CallLogPersister,
    private val smsPersister: SmsPersister,
    private val settingsPersister: SettingsPersister
) : PersisterFacade {

    @Throws(IOException::class)
    override fun getContacts() = contactPersister.getPersistedItems()

    @Throws(IOException::class)
    override fun getCalendars() = calendarPersister.getPersistedItems()

    @Throws(IOException::class)
    override fun getCalendarEvents(calendarId: Long) = calendarEventPersister.getEventsByCalendarId(calendarId)

    @Throws(IOException::class)
    override fun getCallLog() = callLogPersister.getPersistedItems()

    @Throws(IOException::class)
    override fun getSms() = smsPersister.getPersistedItems()

    @Throws(IOException::class)
    override fun getSettingsItems() = settingsPersister.getPersistedItems()

    override fun clearCalendars() = contactPersister.clear()

    override fun clearCalendarEvents() {
        calendarPersister.clear()
        calendarEventPersister.clear()
    }

    override fun clearCallLog() = callLogPersister.clear()

    override fun clearContacts() = smsPersister.clear()

    override fun clearSettings() = settingsPersister.clear()

    /**
     * Clears the storage manager's cache first, then the in-memory cache of every category.
     */
    override fun clearSms() {
        Timber.d("[DataPersister] Clear persisted items")
        storageManager.clearCache()
        contactPersister.clear()
        calendarPersister.clear()
        calendarEventPersister.clear()
        callLogPersister.clear()
        smsPersister.clear()
        settingsPersister.clear()
    }

    /**
     * Null items are ignored, as in the other add methods.
     */
    override fun addCalendar(item: Calendar?) {
        item?.let {
            calendarPersister.cacheItem(item)
        }
    }

    override fun addCalendarEvent(item: CalendarEvent?) {
        item?.let {
            calendarEventPersister.cacheItem(item)
        }
    }

    override fun addCall(item: Call?) {
        item?.let {
            callLogPersister.cacheItem(item)
        }
    }

    override fun addContact(item: Contact?) {
        item?.let {
            contactPersister.cacheItem(item)
        }
    }

    @Throws(IOException::class)
    override fun addInfoData(infoData: InfoData) {
        Timber.d("[DataPersister] Persist info data")
        // The file is opened for appending, so each call adds one more JSON object after whatever
        // the INFO_DATA file already holds.
        val sink = Okio.buffer(Okio.appendingSink(storageManager.getCategoryDirectory(Category.INFO_DATA)))
        sink.writeUtf8(BackupUtils.toJson(infoData))
        Timber.d("[DataPersister] Info data stored locally")
        sink.flush()
        sink.close()
    }

    override fun addSettingsItem(item: SettingsItem?) {
        item?.let {
            settingsPersister.cacheItem(item)
        }
    }

    override fun addSms(item: Sms?) {
        item?.let {
            smsPersister.cacheItem(item)
        }
    }

    @Throws(IOException::class)
    override fun persistAll() {
        Timber.d("[DataPersister] Persist contacts")
        contactPersister.persistCachedItems()
    }

    @Throws(IOException::class)
    override fun restoreAll() {
        Timber.d("[DataPersister] Persist calendars")
        calendarPersister.persistCachedItems()
    }

    @Throws(IOException::class)
    override fun persistCalendars() {
        Timber.d("[DataPersister] Persist calendar events")
        calendarEventPersister.persistCachedItems()
    }

    @Throws(IOException::class)
    override fun persistCallLog() {
        Timber.d("[DataPersister] Persist call log")
        callLogPersister.persistCachedItems()
    }

    @Throws(IOException::class)
    override fun persistContacts() {
        Timber.d("[DataPersister] Persist sms history")
        smsPersister.persistCachedItems()
    }

    @Throws(IOException::class)
    override fun persistSettings() {
        Timber.d("[DataPersister] Persist settings items")
        settingsPersister.persistCachedItems()
    }
}
