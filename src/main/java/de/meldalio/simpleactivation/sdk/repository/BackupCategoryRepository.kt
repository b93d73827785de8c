/*
 * Builds the selectable backup data, one CategoryInfo per data kind, by asking each backup
 * provider for its raw entries and wrapping every entry as an ItemSelection around an ItemInfo (an
 * Item plus a size). load() chains the ten per-category loaders with concat, runs them on the io
 * scheduler and pushes each result into a ReplaySubject, so a subscriber that arrives late still
 * receives every category already produced. Each loader catches its own failure and emits an empty
 * CategoryInfo of its category instead, so one broken source doesn't end the stream for the rest.
 * refresh() cancels a running load so that the next load() can start a new one.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ContactType
import de.meldalio.simpleactivation.sdk.repository.model.Item
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType
import de.meldalio.simpleactivation.sdk.ui.util.DateUtils
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject
import timber.log.Timber

/**
 * Holds one provider per category plus the FileRepository whose rootDirectory is used to make file
 * paths relative; the providers are only read, never stored into.
 */
class BackupCategoryRepository(
    val context: Context,
    val imageProvider: ImageBackupProvider,
    val videoProvider: VideoBackupProvider,
    val audioProvider: AudioBackupProvider,
    val documentProvider: DocumentBackupProvider,
    val contactProvider: BackupContactProvider,
    val calendarProvider: BackupCalendarProvider,
    val apkProvider: AppBackupProvider,
    val callLogProvider: BackupCallProvider,
    val smsProvider: SmsProvider,
    val settingsProvider: SettingsItemProvider,
    val storageManager: FileRepository) : CategoryInfoProvider {

    /**
     * Always hands out the same subject instance, so consumers subscribe once and see the replayed
     * history of every load that ran into it.
     */
    override val categoryInfo: ReplaySubject<CategoryInfo>
        get() = categories

    private val categories = ReplaySubject.create<CategoryInfo>()
    /**
     * Tracks the running load; load() and refresh() use it to tell whether work is already in
     * flight.
     */
    private var subscription: Subscription? = null

    /**
     * Starts loading in the background and returns at once; results arrive only through
     * categoryInfo.
     */
    override fun load() {
        // Returns early only while an earlier subscription is still active, so repeated calls
        // during one load do not start parallel loads.
        if (subscription != null && !subscription!!.isUnsubscribed)
            return
        // concat subscribes to the loaders one after another, so categories are emitted in exactly
        // this list order, contacts first and settings last. Each loader emits a single value,
        // which makes ten onNext calls per full run. The error callback is reached only by
        // failures that the per-loader handlers do not absorb.
        subscription = Observable.concat(listOf(
            loadContacts(),
            loadImages(),
            loadVideos(),
            loadAudio(),
            loadCalendars(),
            loadDocuments(),
            loadApps(),
            loadCallLogs(),
            loadSms(),
            loadSettings()))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { categories.onNext(it); },
                { categories.onError(it); },
                { categories.onCompleted(); }
            )
    }

    /**
     * Cancels only an active load; if the subscription is already finished, it is left as it is.
     */
    override fun refresh() {
        subscription?.let { subscription ->
            if(!subscription.isUnsubscribed) {
                // Unsubscribing stops the loaders that concat has not reached yet, so their
                // providers are never queried for this run.
                subscription.unsubscribe()
                // Clearing the field lets the guard in load() pass on the next call.
                this.subscription = null
            }
        }
    }

    /**
     * fromCallable defers the provider query until subscription, so building the chain in load()
     * does no I/O on the caller's thread.
     */
    fun loadImages() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val images = imageProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${images.size} images from Media Store.")
            val imagesItems = images
                .mapIndexed { index, image ->
                    val filePath = FileUtils.helper.getRelativePath(image.filePath, storageManager.rootDirectory, false)
                    // The item id is the position in the provider list; the absolute file path and
                    // the path relative to the storage root are both stored.
                    val item = Item(index, image.filePath, 0, filePath, image.fileUri.toString(), image.additionalInfo)
                    // images[index] is the same element as image, so the size belongs to the entry
                    // just mapped.
                    ItemSelection(ItemInfo(item, images[index].size))
                }
            CategoryInfo(Category.IMAGES, imagesItems)
        }.onErrorReturn(ImagesErrorHandler.instance)
    }

    fun loadVideos() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val videos = videoProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${videos.size} videos from Media Store.")
            val videosItems = videos
                .mapIndexed { index, video ->
                    val filePath = FileUtils.helper.getRelativePath(video.filePath, storageManager.rootDirectory, false)
                    // All videos carry the same localized category label rather than a per-file
                    // name, and each also carries the additional URI as a string.
                    val item = Item(index, context.getString(R.string.category_videos), 0, filePath, video.fileUri.toString(), video.additionalInfo, -1, video.additionalUri.toString())
                    ItemSelection(ItemInfo(item, videos[index].size))
                }
            CategoryInfo(Category.VIDEOS, videosItems)
        }.onErrorReturn(VideosErrorHandler.instance)
    }

    fun loadAudio() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val audio = audioProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${audio.size} audio files from Media Store.")
            val audioItems = audio
                .mapIndexed { index, music ->
                    val musicPath = FileUtils.helper.getRelativePath(music.filePath, storageManager.rootDirectory, false)
                    // The name is taken from the relative path, so it is the last path segment of
                    // the file.
                    val fileName = FileUtils.helper.getFileNameFromPath(musicPath)
                    val item = Item(index, fileName, 0, musicPath, music.fileUri.toString(), music.additionalInfo)
                    ItemSelection(ItemInfo(item, audio[index].size))
                }.sortedWith(AudioItemComparator())
            CategoryInfo(Category.MUSIC, audioItems)
        }.onErrorReturn(MusicErrorHandler.instance)
    }

    fun loadDocuments() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val documents = documentProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${documents.size} documents from Media Store.")
            val documentsItems = documents
                .mapIndexed { index, document ->
                    val documentPath = FileUtils.helper.getRelativePath(document.filePath, storageManager.rootDirectory, false)
                    val fileName = FileUtils.helper.getFileNameFromPath(documentPath)
                    // Every document gets the same fixed icon resource and an empty extra-info
                    // string.
                    val item = Item(index, fileName, R.drawable.document_icon, documentPath, document.fileUri.toString(), "")
                    ItemSelection(ItemInfo(item, documents[index].size))
                }
            CategoryInfo(Category.DOCUMENTS, documentsItems)
        }.onErrorReturn(DocumentsErrorHandler.instance)
    }

    /**
     * Unlike the media loaders, the id here is the contact's own id, not a list position.
     */
    fun loadContacts() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val contacts = contactProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${contacts.size} contacts.")
            val contactItems = arrayListOf<ItemSelection>()
            for(i in contacts.indices){
                // Emits one item per account of the contact. A contact in two accounts yields two
                // items with the same id, name and size that differ only in contact type, and a
                // contact with no accounts yields none.
                for(account in contacts[i].accounts){
                    // The photo URI string fills the path position, and the account type is mapped
                    // to a numeric contact type id.
                    val item = Item(contacts[i].contactId.toInt(), contacts[i].contactName, 0, contacts[i].photoUri.toString(), contacts[i].contactUri.toString(), "", ContactType.getContactTypeId(account.accountType))
                    contactItems.add(ItemSelection(ItemInfo(item, contacts[i].contactSize)))
                }
            }
            CategoryInfo(Category.CONTACTS, contactItems)
        }.onErrorReturn(ContactsErrorHandler.instance)
    }

    /**
     * Produces a two-level result: each calendar is one item that carries a nested CALENDAR_EVENT
     * category with its events.
     */
    fun loadCalendars() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val calendars = calendarProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${calendars.size} calendars.")
            val calendarsItems = arrayListOf<ItemSelection>()
            for(i in calendars.indices){
                val eventsItems = arrayListOf<ItemSelection>()
                val calendar = calendars[i]
                // The event count is stored as text in the extra-info slot; for example, a
                // calendar with 3 events gets "3".
                val calendarItem = Item(i, calendar.calendarName, R.drawable.icon_cat_calendar, "", calendar.calendarUri.toString(), calendar.events.size.toString())

                for(event in calendar.events){
                    // Events reuse the calendar's index as their id, so every event of the third
                    // calendar has id 2; the events stay apart only by their position and URI.
                    val eventItem = Item(i, event.eventTitle, 0, event.eventUri.toString())
                    eventsItems.add(ItemSelection(ItemInfo(eventItem, event.eventSize)))
                }

                // The nested category goes into the same ItemSelection as the calendar item, so
                // selecting a calendar and its events shares one entry in the outer list.
                calendarsItems.add(ItemSelection(ItemInfo(calendarItem, calendar.calendarSize), CategoryInfo(Category.CALENDAR_EVENT, eventsItems)))
            }

            CategoryInfo(Category.CALENDAR, calendarsItems)
        }.onErrorReturn(CalendarErrorHandler.instance)
    }

    fun loadApps() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val apps = apkProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${apps.size} apps.")
            val appItems = apps.mapIndexed { index, app ->
                val path = FileUtils.helper.getRelativePath(app.filePath, storageManager.rootDirectory, false)
                // Besides the label and relative path, the package name and minSdkVersion are
                // carried on the item.
                val item = Item(index, app.label, 0, path, app.appUri.toString(), app.packageName, app.minSdkVersion)
                ItemSelection(ItemInfo(item, apps[index].size))
            }. sortedWith(AppItemComparator())
            CategoryInfo(Category.APPS, appItems)
        }.onErrorReturn(AppsErrorHandler.instance)
    }

    fun loadCallLogs() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val calls = callLogProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${calls.size} calls.")
            val callItems = arrayListOf<ItemSelection>()
            for(i in calls.indices){
                // One item per history period that matches the call date; ALL always matches
                for(period in HistoryPeriod.values()){
                    // A non-ALL period is kept only when DateUtils.isOlderThanDays returns true
                    // for the call date and that period's days. For example, a call that passes
                    // two such checks produces three items: those two plus ALL.
                    if(period != HistoryPeriod.ALL && !DateUtils.isOlderThanDays(calls[i].callDate, period.days))
                        continue
                    // Copies of the same call share id i and URI and differ only by the period's
                    // ordinal, so anything that changes the order of HistoryPeriod values changes
                    // these stored numbers.
                    val item = Item(i, context.getString(R.string.category_call_log), 0, "", calls[i].callUri.toString(), "", period.ordinal)
                    callItems.add(ItemSelection(ItemInfo(item, calls[i].callSize)))
                }
            }
            CategoryInfo(Category.CALL_LOG, callItems)
        }.onErrorReturn(CallLogErrorHandler.instance)
    }

    /**
     * Mirrors loadCallLogs: each message appears once under ALL and once more under every other
     * period whose check passes.
     */
    fun loadSms() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val sms = smsProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${sms.size} entries in sms history.")
            val smsItems = arrayListOf<ItemSelection>()
            for(i in sms.indices){
                for(period in HistoryPeriod.values()) {
                    // An empty history gives an empty SMS category rather than an error.
                    if (period != HistoryPeriod.ALL && !DateUtils.isOlderThanDays(sms[i].smsDate, period.days))
                        continue
                    val item = Item(i, context.getString(R.string.category_sms), 0, "", sms[i].smsUri.toString(), "", period.ordinal)
                    smsItems.add(ItemSelection(ItemInfo(item, sms[i].smsSize)))
                }
            }
            CategoryInfo(Category.SMS, smsItems)
        }.onErrorReturn(SmsErrorHandler.instance)
    }

    fun loadSettings() : Observable<CategoryInfo> {
        return Observable.fromCallable {
            val settings = settingsProvider.provideBackupItems()
            Timber.d("[Data repository] Received ${settings.size} user settings.")
            val settingsItems = arrayListOf<ItemSelection>()
            for(i in settings.indices){
                // Emits one item per group of a setting entry, so an entry in several groups
                // appears several times with the same id, URI and size.
                for(setting in settings[i].groups){
                    // Media settings point at a file, so they get a relative path, a file name
                    // from that path and the string "-1" as extra info, with the setting text
                    // passed as an additional argument.
                    val item = if(SettingsType.isMedia(setting)){
                        val mediaPath = FileUtils.helper.getRelativePath(settings[i].path, storageManager.rootDirectory, false)
                        val mediaFileName = FileUtils.helper.getFileNameFromPath(mediaPath)
                        Item(i, mediaFileName, 0, mediaPath, settings[i].settingUri.toString(), (-1).toString(), setting, settings[i].text)
                    } else {
                        // Non-media settings keep the raw path and use the entry's text and
                        // additionalInfo directly.
                        Item(i, settings[i].text, 0, settings[i].path, settings[i].settingUri.toString(), settings[i].additionalInfo.toString(), setting)
                    }
                    settingsItems.add(ItemSelection(ItemInfo(item, settings[i].size)))
                }
            }
            CategoryInfo(Category.SETTINGS, settingsItems)
        }.onErrorReturn(SettingsErrorHandler.instance)
    }

    /**
     * Replaces any image-loading failure with an empty IMAGES category; the throwable is neither
     * logged nor kept.
     */
    private class ImagesErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.IMAGES, emptyList())
        }
        companion object {
            /**
             * The handler holds no state, so this one shared instance serves every load.
             */
            val instance = ImagesErrorHandler()
        }
    }

    /**
     * Same pattern for VIDEOS: any failure becomes an empty video category.
     */
    private class VideosErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.VIDEOS, emptyList())
        }
        companion object {
            val instance = VideosErrorHandler()
        }
    }

    /**
     * Maps failures from loadAudio to an empty MUSIC category, matching the category that
     * loadAudio emits on success.
     */
    private class MusicErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.MUSIC, emptyList())
        }
        companion object {
            val instance = MusicErrorHandler()
        }
    }

    /**
     * Turns a failed document query into an empty DOCUMENTS category.
     */
    private class DocumentsErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.DOCUMENTS, emptyList())
        }
        companion object {
            val instance = DocumentsErrorHandler()
        }
    }

    /**
     * Turns a failed contact query, or a failure while expanding accounts, into an empty CONTACTS
     * category.
     */
    private class ContactsErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.CONTACTS, emptyList())
        }
        companion object {
            val instance = ContactsErrorHandler()
        }
    }

    /**
     * Any failure while building calendars or their nested events drops the whole CALENDAR
     * category to empty, not just the calendar that failed.
     */
    private class CalendarErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.CALENDAR, emptyList())
        }
        companion object {
            val instance = CalendarErrorHandler()
        }
    }

    /**
     * Turns a failed app query or mapping into an empty APPS category.
     */
    private class AppsErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.APPS, emptyList())
        }
        companion object {
            val instance = AppsErrorHandler()
        }
    }

    /**
     * Turns any call-log failure, including one in the period checks, into an empty CALL_LOG
     * category.
     */
    private class CallLogErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.CALL_LOG, emptyList())
        }
        companion object {
            val instance = CallLogErrorHandler()
        }
    }

    /**
     * Turns any SMS failure into an empty SMS category.
     */
    private class SmsErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.SMS, emptyList())
        }
        companion object {
            val instance = SmsErrorHandler()
        }
    }

    /**
     * Turns any settings failure, including one in path handling for media groups, into an empty
     * SETTINGS category.
     */
    private class SettingsErrorHandler : Func1<Throwable, CategoryInfo> {
        override fun call(t: Throwable): CategoryInfo {
            return toEmptyResult(t)
        }
        fun toEmptyResult(throwable: Throwable) : CategoryInfo {
            return CategoryInfo(Category.SETTINGS, emptyList())
        }
        companion object {
            val instance = SettingsErrorHandler()
        }
    }

    /**
     * Orders audio items by text, ignoring case; lowercasing uses the default locale.
     */
    private class AudioItemComparator : Comparator<ItemSelection> {
        override fun compare(o1: ItemSelection, o2: ItemSelection): Int {
            // sortedWith is stable, so items with equal lowercased text keep their provider order.
            return compareValues(o1.itemInfo.item.text.toLowerCase(), o2.itemInfo.item.text.toLowerCase())
        }
    }

    /**
     * Duplicates the audio ordering for apps, so the two loaders can be changed independently.
     */
    private class AppItemComparator : Comparator<ItemSelection> {
        override fun compare(o1: ItemSelection, o2: ItemSelection): Int {
            // Compares lowercased text, so "Maps" and "maps" compare as equal and keep their
            // relative provider order.
            return compareValues(o1.itemInfo.item.text.toLowerCase(), o2.itemInfo.item.text.toLowerCase())
        }
    }
}
