/*
 * Runs a restore as one background task. It walks the selected backup categories in order and
 * sends each one to a handler: media and app files are located on storage and passed to a media
 * scanner, while contacts, calendars, call log, SMS and settings are read from the local persister
 * and written through their restorers. `start` must run first, because it initialises the task
 * manager and sets `categories`, which the task, the handlers and `computeProgress` all read. Each
 * handler logs and swallows ordinary errors but rethrows interruption exceptions. The task's outer
 * catch then uses `isCancelled` to decide between the cancelled path and `onError`.
 */
package de.meldalio.simpleactivation.sdk.business.restore

import android.content.Context
import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsPermission
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import java.io.InterruptedIOException
import timber.log.Timber

/**
 * Every collaborator is injected. `taskManager` runs the work off the caller's thread, and
 * `progressNotifier` receives each progress and completion callback.
 */
class RestoreProtocol(private val context: Context, val progressNotifier: BackupListener, private val mediaScanner: UriCallback, private val contactRestorer: ContactRestoreOps, private val contactProvider: BackupContactProvider,
    private val calendarRestorer: CalendarLookup, private val calendarEventRestorer: EventRestorer, private val calendarEventProvider: CalendarEventProvider, private val callLogRestorer: BatchRestorer, private val smsRestorer: SmsBatchRestorer, private val settingsRestorer: SettingsBatchRestorer, private val dataPersister: PersisterFacade, private val storageManager: FileRepository, val taskManager: TaskManager2, private val mediaPlayerManager: Pausable) : RestoreController {

    /**
     * Set to true by `finishRestore` and cleared by `reset`.
     */
    private var done: Boolean = false
    /**
     * Read by the background task and by every progress calculation, so it must be assigned before
     * `startRestore` runs; reading it before `start` throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var categories: List<CategoryInfo>

    /**
     * The task manager is initialised and media playback paused before the restore task is queued.
     * `finishRestore` resumes playback only on a normal finish.
     */
    override fun start(infoData: InfoData) {
        taskManager.init()
        mediaPlayerManager.pause()

        categories = infoData.categoriesInfo
        startRestore()
    }

    /**
     * Cancels the RESTORE task. The running loop then fails at its next interruption check, and
     * because `isCancelled` is now true it reports through `onCancelled` rather than `onError`.
     */
    override fun cancel() {
        Timber.d("[RestoreProtocol] The restore process is being interrupted")
        taskManager.cancelTasks(TaskType.RESTORE)
    }

    /**
     * The task manager shutdown is wrapped in a `Function0` and handed to `BackupUtils.runSafely`.
     */
    override fun shutdown() {
        Timber.d("[RestoreProtocol] Task manager is being shut down")
        BackupUtils.runSafely(object : Function0<Unit> {
            override fun invoke() {
                taskManager.shutdown()
            }
        })
    }

    override fun reset() {
        Timber.d("[RestoreProtocol] Reset protocol.")
        done = false
    }

    /**
     * `accounts` is loaded outside the try block, so an exception from `provideBackupItems` skips
     * this handler's catch and goes up to the task's outer catch, which ends the whole restore.
     */
    private fun restoreContacts(fileIndex: Int) {
        Timber.d("[RestoreProtocol] Start category [" + context.getString(Category.CONTACTS.textRes) + "] restoration")
        val accounts = contactProvider.provideBackupItems()
        try {
            val contacts = dataPersister.getContacts()

            for ((itemsProcessed, contact) in contacts.withIndex()) {
                // Missing contacts are restored as they are. Existing ones are first merged with
                // the backup accounts, and the merged contact is restored in place of the
                // original.
                if (!contactRestorer.existsInContacts(contact)) { // Contact is not restored
                    contactRestorer.restore(contact)
                } else {
                    val name = contact.name
                    Timber.d("[RestoreProtocol] Contact [name: " + name?.displayName + ", id: " + contact.id + "] exists. Update accounts.")
                    val mergedContact = contactRestorer.mergeWithBackup(contact, accounts)
                    contactRestorer.restore(mergedContact)
                }
                // Progress is reported with the backed-up contact, not the merged one.
                progressNotifier.onContactRestored(contact, computeProgress(fileIndex, itemsProcessed, contacts.size))
                Thread.sleep(0L) // to process interruption request
            }
        } catch(e: Exception) {
            // Interruption exceptions are rethrown so that cancellation stops the whole loop in
            // `startRestore`. Any other error only ends this category, and the loop continues with
            // the next one.
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(Category.CONTACTS.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * Files are not copied here. Each item's path is split into a file name and a path relative to
     * `storageManager.rootDirectory`, the file is looked up there, and its file URI is passed to
     * `mediaScanner`.
     */
    private fun scanCategory(info: CategoryInfo, categoryIndex: Int) {
        Timber.d("[RestoreProtocol] Start scanning files, category [" + context.getString(info.category.textRes) + "]")
        try {
            val items = info.itemsInfoSelection
            for ((itemsProcessed, itemInfo) in items.withIndex()) {
                val item = itemInfo.itemInfo.item
                val restoredFile = storageManager.getFileInDirectory(FileUtils.helper.getFileNameFromPath(item.path), FileUtils.helper.getRelativePath(item.path, storageManager.rootDirectory, true))
                val uri = Uri.fromFile(restoredFile)

                mediaScanner.onUri(uri)
                progressNotifier.onFileRestored(restoredFile, computeProgress(categoryIndex, itemsProcessed, items.size))
                Thread.sleep(0L) // to process interruption request
            }
        } catch(e: Exception) {
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(info.category.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * A missing calendar is created and then all of its backed-up events are restored. For an
     * existing calendar, only the backup events with no matching device event are restored.
     */
    private fun restoreCalendars(fileIndex: Int) {
        Timber.d("[RestoreProtocol] Start category [" + context.getString(Category.CALENDAR.textRes) + "] restoration")
        try {
            val calendars = dataPersister.getCalendars()

            for ((itemsProcessed, calendar) in calendars.withIndex()) {
                if (!calendarRestorer.exists(calendar)) {
                    Timber.d("[RestoreProtocol] Calendar [name:" + calendar.displayName + ", accountName:" + calendar.accountName + ", id:"+calendar.id+"] not restored. Restoration in progress..." )
                    calendarRestorer.restore(calendar)
                    // The device id is looked up after `restore`, because events must be attached
                    // to the restored calendar, not to the backup's `calendar.id`.
                    val restoredCalenarId = calendarRestorer.findCalendarId(calendar)
                    val progress = computeProgress(fileIndex, itemsProcessed, calendars.size)
                    progressNotifier.onCalendarItemRestored(calendar, progress)

                    val eventItems = dataPersister.getCalendarEvents(calendar.id)

                    // Calendars with a null `name` are still created and reported, but no events
                    // are restored for them.
                    calendar.name?.let {
                        calendarEventRestorer.restoreEvents(
                                restoredCalenarId,
                                it, eventItems, categories.size, calendars.size, progress)
                    }
                } else {
                    Timber.d("[RestoreProtocol] Calendar [name:" +
                            calendar.displayName + ", accountName:" + calendar.accountName + ", id:"+calendar.id+"] already restored. Update it's events..." )
                    val restoredCalenarId = calendarRestorer.findCalendarId(calendar)
                    // Loads the events already on the device, for the duplicate check below.
                    val existingEvents=calendarEventProvider.loadEvents(restoredCalenarId, false)
                    val progress = computeProgress(fileIndex, itemsProcessed, calendars.size)
                    progressNotifier.onCalendarItemRestored(calendar, progress)

                    val eventItems = dataPersister.getCalendarEvents(calendar.id)
                    val newEvents=ArrayList<CalendarEvent>()
                    //Compare events. restore events that not found in calendar
                    //Compare events by title, description, organizer, dtstart and dtend attributes
                    //For each clendar event item
                    for(calEvent in  eventItems){
                        // An event counts as present only if all five fields match one existing
                        // event. For example, a backup event whose `dtEnd` differs from an
                        // otherwise identical device event is restored again. Two identical backup
                        // events with no device match are both added.
                        val found= existingEvents.firstOrNull{ ev -> calEvent.title ==  ev.title
                                && calEvent.description == ev.description
                                && calEvent.organizer == ev.organizer
                                && calEvent.dtStart == ev.dtStart
                                && calEvent.dtEnd == ev.dtEnd}
                        if(found==null){
                            newEvents.add(calEvent)
                        }
                            Thread.sleep(0L)
                    }
                    Timber.d("[RestoreProtocol] " + newEvents.size + " new events to be restored for calendar [name:" +
                            calendar.displayName + ", accountName:" + calendar.accountName + ", id:" + calendar.id )
                    calendar.name?.let {
                        calendarEventRestorer.restoreEvents(
                                restoredCalenarId,
                                it, newEvents, categories.size, calendars.size, progress)
                    }
                }

                Thread.sleep(0L) // to process interruption request
            }

        } catch(e: Exception) {
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(Category.CALENDAR.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * The call log restorer receives the category count and this category's index, so it can work
     * out its own share of the overall progress.
     */
    private fun restoreCallLog(fileIndex: Int) {
        Timber.d("[RestoreProtocol] Start category [" + context.getString(Category.CALL_LOG.textRes) + "] restoration")
        try {
            val calls = dataPersister.getCallLog()
            callLogRestorer.restoreCalls(calls, categories.size, fileIndex)
        } catch(e: Exception) {
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(Category.CALL_LOG.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * Like the call log, all SMS are passed to the restorer in one call, together with the values
     * it needs for progress.
     */
    private fun restoreSms(fileIndex: Int) {
        Timber.d("[RestoreProtocol] Start category [" + context.getString(Category.SMS.textRes) + "] restoration")
        try {
            val smss = dataPersister.getSms()
            smsRestorer.restoreAll(smss, categories.size, fileIndex)
        } catch(e: Exception) {
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(Category.SMS.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    private fun restoreSettings(fileIndex: Int){
        Timber.d("[RestoreProtocol] Start category [" + context.getString(Category.SETTINGS.textRes) + "] restoration")
        try {
            val settings = dataPersister.getSettingsItems()

            // If the write-settings permission is missing, the category is skipped with a warning
            // and no settings progress is reported.
            if(WriteSettingsPermission.canWriteSettings(context)) {
                settingsRestorer.restoreAll(settings, categories.size, fileIndex)
            }else{
                Timber.w("Writing system setting permission was denied")
            }
        } catch(e: Exception) {
            if (e is InterruptedIOException || e is InterruptedException)
                throw e
            else {
                Timber.e("[RestoreProtocol] " + context.getString(Category.SETTINGS.textRes) + " restoration error: " + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * `index` is captured by the task and only advanced after a handler returns. Its value
     * therefore always matches the position of the category being processed.
     */
    private fun startRestore() {
        var index = 0
        taskManager.startTask(TaskRunnable( object : Function0<Unit> {
            override fun invoke() {
                try {
                    progressNotifier.onSkipped()
                    for (info in categories) {
                        // Percentage of categories completed before this one. With 4 categories
                        // the values are 0, 25, 50 and 75.
                        val value = index * 100f / categories.size
                        progressNotifier.onCategoryItemCount(info.category, value.toInt())
                        // Categories not listed here do nothing, but they still advance `index`
                        // and the percentage.
                        when (info.category) {
                            Category.IMAGES, Category.VIDEOS, Category.MUSIC, Category.DOCUMENTS, Category.APPS -> scanCategory(info, index)
                            Category.CONTACTS -> restoreContacts(index)
                            Category.CALENDAR -> restoreCalendars(index)
                            Category.CALL_LOG -> restoreCallLog(index)
                            Category.SMS-> restoreSms(index)
                            Category.SETTINGS->restoreSettings(index)
                        }
                        index++
                        Thread.sleep(300) // to process interruption request
                    }
                    // Reached only when every category has run. Non-interruption errors were
                    // already absorbed inside the handlers.
                    finishRestore()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The same interruption exception leads to `onCancelled` after `cancel()`, but
                    // to `onError` if the thread was interrupted without the task manager marking
                    // the task as cancelled.
                    if (isCancelled)
                        onCancelled()
                    else
                        progressNotifier.onError(e)
                }

            }
        }, TaskType.RESTORE))
    }

    private fun onCancelled() {
        Timber.d("[RestoreProtocol] Restoration cancelled.")
        progressNotifier.onReadyToSend()
    }

    /**
     * Resumes the media playback that `start` paused before notifying the listener. The cancel and
     * error paths do not resume it.
     */
    private fun finishRestore() {
        Timber.d("[RestoreProtocol] Done restoring.")
        done = true

        mediaPlayerManager.resume()   
        progressNotifier.onRestoreStarted()
    }

    /**
     * The overall percentage is this category's starting slice plus the item's share within that
     * slice. `subDelta` is an integer division, so it is truncated. Example: 4 categories,
     * fileIndex 1, itemIndex 5 of 10 gives delta = 25 and subDelta = 500 / 40 = 12, so the result
     * is 37. The loops only call this with a non-empty item list, so `itemsTotal` is not zero
     * there.
     */
    private fun computeProgress(fileIndex: Int, itemIndex: Int, itemsTotal: Int): Int {
        val delta = Math.round((fileIndex * 100f) / categories.size)
        val subDelta = Math.round((itemIndex * 100f)) / (categories.size * itemsTotal)
        return delta + subDelta
    }
    /**
     * Delegates to the task manager, so it becomes true after `cancel()` cancels the RESTORE task.
     */
    val isCancelled: Boolean
        get() = taskManager.isCancelled
}
