/*
 * Runs an Android service that sends the user's selected backup data to another device over a
 * Wi-Fi P2P link through the injected TransferWriter. The companion's helpers send intents that
 * onStartCommand dispatches by action. The prepare action queues a WRITE task that first sends the
 * info payload and then the items of each category. The start action puts the service in the
 * foreground, connects, and starts a heartbeat. The interrupt action cancels the writer. Writer
 * calls run on new threads or through TaskManager2, so onStartCommand returns at once.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.p2p.WifiP2pInfo
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.util.json.toJsonBytes
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ContactType
import java.io.File
import javax.inject.Inject
import timber.log.Timber

/**
 * Service for sending data to another device
 */
class SendDataService : Service() {

    /**
     * The lateinit fields are filled in onCreate, which Android runs before onStartCommand;
     * reading one before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var progressTracker: BackupListener
    @Inject
    lateinit var writeProtocol: TransferWriter
    @Inject
    lateinit var contactProvider: BackupContactProvider
    @Inject
    lateinit var calendarProvider: BackupCalendarProvider
    @Inject
    lateinit var calendarEventProvider: CalendarEventProvider
    @Inject
    lateinit var callLogProvider: BackupCallProvider
    @Inject
    lateinit var smsProvider: SmsProvider
    @Inject
    lateinit var settingsProvider: SettingsItemProvider
    @Inject
    lateinit var preferences: AppSettings
    @Inject
    lateinit var dataPersister: PersisterFacade
    @Inject
    lateinit var taskManager: TaskManager2
    @Inject
    lateinit var notificationBuilder: NotificationProvider


    private fun writeMedia(info: CategoryInfo) {
        Timber.d("Writing media from category: " + getString(info.category.textRes) + "...")
        info.itemsInfoSelection
                .map { Uri.parse(it.itemInfo.item.uri) }
                .map { File(it.path) }
                .forEach { writeProtocol.writeFile(info.category, it) }
    }

    /**
     * The selection can hold several entries for one contact, one per account group type. Grouping
     * by item id means each contact is loaded and written once, e.g. two entries with id 7 and
     * types A and B give one contact 7.
     */
    private fun writeContacts(info: CategoryInfo) {
        Timber.d("Writing contacts...")
        @Suppress("UNCHECKED_CAST")
        val accountsPerContactInfos = info.itemsInfoSelection
                .groupBy { it.itemInfo.item.id }

        for ((_, accountInfos) in accountsPerContactInfos) {
            // Filter accounts by selection
            val types = accountInfos.map { it.itemInfo.item.groupType }
            // All entries in a group share the item id, so the first entry's uri stands for the
            // contact.
            val uri = Uri.parse(accountInfos[0].itemInfo.item.uri)
            val contact = contactProvider.getContact(uri)
            // Contacts the provider cannot resolve are skipped without error.
            if (contact != null) {
                // Only accounts whose type id is among the selected group types are kept.
                contact.accounts = ArrayList(contact.accounts.asSequence()
                        .filter { types.contains(ContactType.getContactTypeId(it.accountType)) }.toList())

                val id = contact.id
                // Only contacts with a photo send a file: the vCard file if getVCardFile returns
                // one, otherwise the photo file; without a photo, null is sent.
                val vCardFile = if (contact.hasPhoto) contactProvider.getVCardFile(id) ?: contactProvider.getPhotoFile(id) else null

                writeProtocol.writeContact(id, contact, vCardFile)
            }
        }
    }

    private fun writeCalendars(info: CategoryInfo) {
        Timber.d("Writing calendars...")
        // Each calendar is written before its own events, so the events follow the calendar they
        // belong to in the stream.
        info.itemsInfoSelection.forEach { calendarSubcategoryInfo ->
            val uri = Uri.parse(calendarSubcategoryInfo.itemInfo.item.uri)
            val calendar = calendarProvider.getCalendar(uri)
            if (calendar != null) {
                writeProtocol.writeCalendar(calendar)
                // Events are loaded and sent only when a subcategory is attached to the selection
                // entry.
                if (calendarSubcategoryInfo.subcategory != null) {  // Schedular item is selected
                    val events = calendarEventProvider.loadEvents(calendar.id, true)
                    events.forEach { writeProtocol.writeCalendarEvent(it) }
                }
            }
        }
    }

    private fun writeCallLog(info: CategoryInfo) {
        Timber.d("Writing call log...")
        // One call is sent per selected uri; entries the provider cannot resolve are dropped.
        info.itemsInfoSelection.forEach {
            val uri = Uri.parse(it.itemInfo.item.uri)
            val call = callLogProvider.getCall(uri)
            if (call != null) {
                writeProtocol.writeCall(call)
            }
        }
    }

    private fun writeSmsHistory(info: CategoryInfo) {
        Timber.d("Writing sms history...")
        // Works like the call log: one message per resolvable uri.
        info.itemsInfoSelection.forEach {
            val uri = Uri.parse(it.itemInfo.item.uri)
            val sms = smsProvider.getSms(uri)
            if (sms != null) {
                writeProtocol.writeSms(sms)
            }
        }
    }

    private fun writeSettings(info: CategoryInfo) {
        Timber.d("Writing user settings (wallpaper, default sounds, volumes)..")

        @Suppress("UNCHECKED_CAST")
        val settingInfosPerItem = info.itemsInfoSelection.groupBy { it.itemInfo.item.id }

        for ((_, itemInfos) in settingInfosPerItem) {
            val types = itemInfos.map { it.itemInfo.item.groupType }
            val item = itemInfos[0].itemInfo.item
            val settingsItem = settingsProvider.toSettingsItem(item, types)

            // Check if file or uri-based setting
            val settingsFile = if (settingsItem.isMediaSetting) File(Uri.parse(item.uri).path) else null
            // Media settings also send the file at the item's uri path; other settings send null.
            writeProtocol.writeSettingsItem(settingsItem, settingsFile)
        }

    }

    private fun interruptTransfer() {
        Timber.d("Interrupt transfer...")
        // The writer call runs on its own thread so the main-thread intent handler does not block
        // on it.
        Thread { writeProtocol.interrupt() }.start()
    }

    fun startTransfer(wifiP2pInfo: WifiP2pInfo) {
        Thread {
            // The group owner passes null and a client passes the owner's host address. The
            // heartbeat starts only after initiate returns on this same thread.
            writeProtocol.initiate(if (wifiP2pInfo.isGroupOwner) null else wifiP2pInfo.groupOwnerAddress.hostAddress)
            writeProtocol.startHeartBeat()
        }.start()
    }

    /**
     * The heartbeat stops before the WRITE task is queued. Inside the task, the info payload goes
     * first, then onDataReady, then the categories in the order the info lists them. Categories
     * with no branch, such as INFO_DATA, are skipped.
     */
    fun prepareTransfer() {
        writeProtocol.stopHeartBeat()
        taskManager.startTask(TaskRunnable({
            try {
                val info = preferences.getInfoData()
                writeProtocol.writeTransferInfo(Category.INFO_DATA, info.toJsonBytes())
                progressTracker.onDataReady()
                val categoriesInfo = info.categoriesInfo
                categoriesInfo.forEach { categoryInfo ->
                    Thread.sleep(100)
                    val category = categoryInfo.category
                    when (category) {
                        Category.IMAGES, Category.VIDEOS, Category.MUSIC, Category.DOCUMENTS, Category.APPS -> writeMedia(categoryInfo)
                        Category.CONTACTS -> writeContacts(categoryInfo)
                        Category.CALENDAR -> writeCalendars(categoryInfo)
                        Category.CALL_LOG -> writeCallLog(categoryInfo)
                        Category.SMS -> writeSmsHistory(categoryInfo)
                        Category.SETTINGS -> writeSettings(categoryInfo)
                    }
                }
                // markDone is reached only when every category was written without an exception.
                writeProtocol.markDone()
                dataPersister.clearSms()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // An exception during a cancelled transfer counts as cancellation, not failure.
                // SMS data is cleared on success and on cancellation, but not when the task is
                // marked failed.
                if (writeProtocol.isCancelled()) {
                    dataPersister.clearSms()
                    writeProtocol.markCancelled()
                } else {
                    taskManager.markFailed({ progressTracker.onError(ex) })
                }
            }
        }, TaskType.WRITE))
    }

    fun closeCommunication() {
        Timber.d("Close communication.")
        // Closing runs off the main thread, so onDestroy does not wait for it.
        Thread { writeProtocol.close() }.start()
    }

    /**
     * The service cannot be bound; it is driven only by started intents.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SdkApplication.appComponent().inject(this)
    }

    override fun onDestroy() {
        Timber.d("Destroy send service...")
        closeCommunication()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        when (intent?.action) {
            "action_prepare_transfer" -> prepareTransfer()
            "action_start_transfer" -> {
                // The service goes foreground with the progress notification, id 1001, before the
                // connection is opened.
                startForeground(1001, notificationBuilder.progressNotification)
                // The result is assigned to a non-null type, so an intent without
                // "extra_wifi_info" throws here.
                val wifiP2pInfo: WifiP2pInfo = intent.getParcelableExtra("extra_wifi_info")
                startTransfer(wifiP2pInfo)
            }
            "action_interrupt_transfer" -> interruptTransfer()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Each helper builds an intent whose action string matches one branch of onStartCommand.
     */
    companion object Starter {

        fun startDataSource(context: Context) {
            val intent = Intent(context, SendDataService::class.java).apply {
                action = "action_prepare_transfer"
            }
            context.startService(intent)
        }

        /**
         * Carries the P2P group info that startTransfer needs to choose between null and the owner
         * address.
         */
        fun receivingSinkFound(context: Context, wifiP2pInfo: WifiP2pInfo) {
            val intent = Intent(context, SendDataService::class.java).apply {
                action = "action_start_transfer"
                putExtra("extra_wifi_info", wifiP2pInfo)
            }
            context.startService(intent)
        }

        fun limpDataSource(context: Context) {
            val intent = Intent(context, SendDataService::class.java).apply {
                action = "action_interrupt_transfer"
            }
            context.startService(intent)
        }

        /**
         * stopService leads to onDestroy, which closes the writer.
         */
        fun stop(context: Context) {
            Timber.d("Stop send service...")
            val intent = Intent(context, SendDataService::class.java)
            context.stopService(intent)
        }
    }
}
