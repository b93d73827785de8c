/*
 * Runs a desktop backup as a foreground Android service that is controlled only by start intents,
 * which the companion Launcher helpers send, each carrying one of four action strings. The start
 * action hands a block to ProtocolController.executeWithCallback, and that block walks the
 * InfoData categories in a fixed order: contacts, calendar, call log, SMS, settings, media, then
 * the info write. Each category step sets a target path, hands its items to the controller and
 * then blocks in waitUntilIdle until isRunning() is false. The same action subscribes to the
 * EventBus and starts usbManager, so USB status events can stop or steer the job. onDestroy undoes
 * the subscription and the controller state.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.backup.BackupSettings
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventUsbConnectionStatus
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

import java.io.IOException

import javax.inject.Inject

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class CreateDesktopBackupService : Service() {

    /**
     * All seven injected fields are lateinit and are filled only by injectFields in onCreate, so
     * reading any of them before onCreate has run throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var progressNotifier: BackupListener
    @Inject
    lateinit var preferences: AppSettings
    @Inject
    lateinit var notificationBuilder: NotificationProvider
    @Inject
    lateinit var backupProcessManager: ProtocolController
    @Inject
    lateinit var rxBus: EventBus
    @Inject
    lateinit var usbManager: ServiceLifecycle
    @Inject
    lateinit var backupEncryptionHelper: EncryptionToggle

    /**
     * Holds the live EventBus subscription; it is null until the start action arrives and again
     * after unsubscribeEvents, and it is replaced on every start action.
     */
    private var subscription: Subscription? = null

    /**
     * Returning null makes the service start-only; every command arrives as an intent in
     * onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so the injected fields are ready by the
        // time any action branch uses them.
        SdkApplication.component.injectFields(this)
    }

    override fun onDestroy() {
        // Teardown stops USB monitoring and drops the event subscription first, so no USB event
        // can call into the controller while markComplete and setUpEncryption run.
        usbManager.stop()
        unsubscribeEvents()
        backupProcessManager.markComplete()
        backupEncryptionHelper.setUpEncryption()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an action that matches no branch does nothing, and the service simply
        // returns START_NOT_STICKY.
        when (intent?.action) {
            "action_init_backup_creation" -> {
                // 1006 is the notification id passed to startForeground; the init action is the
                // only branch that promotes the service to the foreground.
                startForeground(
                    1006,
                    notificationBuilder.failedNotification
                )
                initBackupSession()
            }
            "action_interrupt_selection" -> progressNotifier.onSyncStarted()
            "action_start_backup_creation" -> {
                // The job is queued before the bus subscription and USB monitoring start; sending
                // this action twice re-subscribes, because subscribeToEvents cancels the old
                // subscription first.
                startBackupJob()
                subscribeToEvents()
            }
            "action_interrupt_backup_creation" -> pauseBackup()
        }

        // With START_NOT_STICKY, a killed process is not restarted until a new start intent
        // arrives, so a backup that was running is not resumed automatically.
        return START_NOT_STICKY
    }

    /**
     * Init backup session
     */
    private fun initBackupSession() {
        // Prepares a session by calling disable on the encryption helper, resetting the shared
        // BackupSettings and pausing the controller, in that order.
        backupEncryptionHelper.disable()
        BackupSettings.reset()
        backupProcessManager.pause()
    }

    /**
     * Start backup job
     */
    private fun startBackupJob() {
        backupEncryptionHelper.disable()
        // waitUntilIdle sleeps, so this block holds whichever thread executeWithCallback runs it
        // on for as long as the whole backup takes.
        backupProcessManager.executeWithCallback(TaskType.BACKUP) {
            try {
                progressNotifier.onSyncFinished()
                // The preferences are read once, and every category step uses this same InfoData
                // snapshot.
                val data = preferences.infoData
                // The steps run strictly one after another; each step that has selected items ends
                // in waitUntilIdle, so the next step starts only after the controller reports that
                // it is not running.
                backupContacts(data)
                backupCalendar(data)
                backupCallLog(data)
                backupSms(data)
                backupSettings(data)
                backupMediaCategories(data)
                backupRemaining(data)
                resetProcessManager()
                backupProcessManager.unregisterReceiver()
            } catch (e: Exception) {
                e.printStackTrace()
                handleBackupError(e)
            } finally {
                // releaseLocks runs on both success and failure; on success it has already been
                // called inside resetProcessManager.
                backupProcessManager.releaseLocks()
            }
        }
    }

    /**
     * Start process of backuping media categories
     */
    @Throws(Exception::class)
    private fun backupMediaCategories(data: InfoData) {
        // These five categories are treated as media; every other category has its own step above.
        val categories = arrayOf(
            Category.IMAGES,
            Category.VIDEOS,
            Category.MUSIC,
            Category.DOCUMENTS,
            Category.APPS
        )
        val mediaCategories = data
            .categoriesInfo
            .filter { categories.contains(it.category) }

        // If no media category is selected, the target path is left as it is and no wait happens.
        if (mediaCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = mediaCategories
            // Every media category is handled before the single final wait.
            categoryInfoList.forEach { backupCategory(it) }
            waitUntilIdle()
        }
    }

    /**
     * Backup category
     */
    @Throws(Exception::class)
    private fun backupCategory(info: CategoryInfo) {
        Timber.d("Backup media from category: ${getString(info.category.textRes)}...")
        val itemsInfoSelection = info.itemsInfoSelection
        val itemsInfoSelectionList: List<ItemSelection> = itemsInfoSelection
        itemsInfoSelectionList.forEach {
            val sizeBytes = it.itemInfo.sizeBytes
            // The outcome depends on checkFreeSpace: true goes through backupSelection, while
            // false first runs ensureStorage and then calls backupItem directly without the extra
            // waits.
            if (backupProcessManager.checkFreeSpace(sizeBytes)) {
                backupSelection(info, it)
            } else {
                ensureStorage(sizeBytes)
                backupProcessManager.backupItem(info.category, it)
            }
        }
    }

    /**
     * Backup item selection
     */
    @Throws(Exception::class)
    private fun backupSelection(
        info: CategoryInfo,
        selection: ItemSelection
    ) {
        // The item is bracketed by two phases, so the controller is idle and pointed at backupPath
        // both before and after each item.
        beginBackupPhase()
        backupProcessManager.backupItem(info.category, selection)
        beginBackupPhase()
    }

    /**
     * Ensure storage
     */
    @Throws(Exception::class)
    private fun ensureStorage(sizeBytes: Long) {
        // The wait happens only when hasEnoughSpace is false or isCancelled is true; otherwise the
        // method returns at once.
        if (!backupProcessManager.hasEnoughSpace(sizeBytes) || backupProcessManager.isCancelled()) {
            beginBackupPhase()
        }
    }

    /**
     * Wait until idle, then set output directory for backup process
     */
    @Throws(Exception::class)
    private fun beginBackupPhase() {
        // The path is set again after the wait, so the next item targets
        // BackupSettings.backupPath.
        waitUntilIdle()
        backupProcessManager.setTargetPath(BackupSettings.backupPath)
    }

    /**
     * Start process of contacts backup
     */
    @Throws(IOException::class)
    private fun backupContacts(data: InfoData) {
        val contactCategories = data
            .categoriesInfo
            .filter { it.category == Category.CONTACTS }

        if (contactCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = contactCategories
            categoryInfoList.forEach { backupContactsCategory(it) }
            waitUntilIdle()
            // startReceiving is called only after all contact groups have gone idle.
            backupProcessManager.startReceiving()
        }
    }

    /**
     * Backup category of contacts
     */
    @Throws(IOException::class)
    private fun backupContactsCategory(info: CategoryInfo) {
        val itemsInfoSelection = info.itemsInfoSelection
        // Selections are grouped by item id, and groupBy keeps the order in which keys first
        // appear; for ids 7, 7, 9 this makes two zipItems calls, first [7, 7] and then [9].
        itemsInfoSelection
            .groupBy { it.itemInfo.item.id }
            .map { it.value }
            .forEach { backupProcessManager.zipItems(it) }
        // createBackup and backupCategory run once per contacts CategoryInfo, after all its groups
        // have been passed to zipItems.
        backupProcessManager.createBackup()
        backupProcessManager.backupCategory(Category.CONTACTS)
    }

    /**
     * Start process of calendar backup
     */
    @Throws(IOException::class)
    private fun backupCalendar(data: InfoData) {
        val calendarCategories = data
            .categoriesInfo
            .filter { it.category == Category.CALENDAR }

        if (calendarCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = calendarCategories
            categoryInfoList.forEach { backupCalendarCategory(it) }
            waitUntilIdle()
            // createBackupFolder is called only after every calendar category has been processed
            // and the controller is idle.
            backupProcessManager.createBackupFolder()
        }
    }

    /**
     * Backup category of calendar events
     */
    @Throws(IOException::class)
    private fun backupCalendarCategory(info: CategoryInfo) {
        val itemsInfoSelection = info.itemsInfoSelection
        // Calendar selections are passed to sendItem one at a time without grouping, unlike
        // contacts and settings.
        itemsInfoSelection.forEach { backupProcessManager.sendItem(it) }
        backupProcessManager.restoreBackup()
        backupProcessManager.deleteBackup()
        backupProcessManager.backupCategory(Category.CALENDAR)
    }

    /**
     * Start process of call log backup
     */
    @Throws(Exception::class)
    private fun backupCallLog(data: InfoData) {
        val callLogCategories = data
            .categoriesInfo
            .filter { it.category == Category.CALL_LOG }

        if (callLogCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = callLogCategories
            categoryInfoList.forEach { backupCallLogCategory(it) }
            waitUntilIdle()
            // finishBackup is called once, after every call-log category has been processed and
            // the controller is idle.
            backupProcessManager.finishBackup()
        }
    }

    /**
     * Backup category of call log
     */
    @Throws(IOException::class)
    private fun backupCallLogCategory(info: CategoryInfo) {
        val itemsInfoSelection = info.itemsInfoSelection
        // Each call-log selection goes to receiveItem individually, and then prepareRestore and
        // backupCategory close the category.
        itemsInfoSelection.forEach { backupProcessManager.receiveItem(it) }
        backupProcessManager.prepareRestore()
        backupProcessManager.backupCategory(Category.CALL_LOG)
    }

    /**
     * Start process of SMS backup
     */
    @Throws(Exception::class)
    private fun backupSms(data: InfoData) {
        val smsCategories = data
            .categoriesInfo
            .filter { it.category == Category.SMS }


        if (smsCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = smsCategories
            categoryInfoList.forEach { backupSmsCategory(it) }
            waitUntilIdle()
            // prepareTransfer is called only after all SMS categories have been processed and the
            // controller is idle.
            backupProcessManager.prepareTransfer()
        }
    }

    /**
     * Backup category of SMS messages
     */
    @Throws(IOException::class)
    private fun backupSmsCategory(info: CategoryInfo) {
        val itemsInfoSelection = info.itemsInfoSelection
        // Each SMS selection is passed to restoreItem, and then finishRestore and backupCategory
        // close the category.
        itemsInfoSelection.forEach { backupProcessManager.restoreItem(it) }
        backupProcessManager.finishRestore()
        backupProcessManager.backupCategory(Category.SMS)
    }

    /**
     * Start process of Settings backup
     */
    @Throws(Exception::class)
    private fun backupSettings(data: InfoData) {
        val settingsCategories = data
            .categoriesInfo
            .filter { it.category == Category.SETTINGS }

        if (settingsCategories.isNotEmpty()) {
            backupProcessManager.setTargetPath(BackupSettings.backupPath)
            val categoryInfoList: List<CategoryInfo> = settingsCategories
            categoryInfoList.forEach { backupSettingsCategory(it) }
            waitUntilIdle()
            backupProcessManager.closeStreams()
        }
    }

    /**
     * Backup category of Settings
     */
    @Throws(IOException::class)
    private fun backupSettingsCategory(info: CategoryInfo) {
        // This uses the same grouping by item id as contacts, with each group passed to
        // restoreItems.
        info.itemsInfoSelection
            .groupBy { it.itemInfo.item.id }
            .map { it.value }
            .forEach { backupProcessManager.restoreItems(it) }
        backupProcessManager.readBackupInfo()
        backupProcessManager.backupCategory(Category.SETTINGS)
    }

    /**
     * Start process of remaining backup
     */
    @Throws(IOException::class)
    private fun backupRemaining(data: InfoData) {
        // This step runs even when no category is selected; it switches the target to infoPath and
        // writes the whole InfoData.
        backupProcessManager.setTargetPath(BackupSettings.infoPath)
        backupProcessManager.writeInfo(data)
        waitUntilIdle()
    }

    /**
     * Reset process manager status
     */
    private fun resetProcessManager() {
        // waitUntilIdle calls this before every poll loop, and the job calls it once more after
        // all steps.
        backupProcessManager.resetState()
        backupProcessManager.flushBuffers()
        backupProcessManager.resetState()
        backupProcessManager.releaseLocks()
    }

    /**
     * Reset process manager and wait while backup process is running
     */
    @Throws(Exception::class)
    private fun waitUntilIdle() {
        resetProcessManager()
        // The loop has no upper bound and returns only when isRunning() is false; it checks at 0,
        // 2.5, 5 and 7.5 seconds, so a run lasting about 6 seconds is seen as idle on the fourth
        // check. An InterruptedException from sleep reaches the job's catch block.
        while (backupProcessManager.isRunning()) {
            Thread.sleep(2500)
        }
    }

    /**
     * Handle backup error
     */
    private fun handleBackupError(error: Exception) {
        // The first true condition wins, and only the else branch passes the error on, through the
        // onFinished callback to progressNotifier.onWarning.
        when {
            backupProcessManager.isTransferring() -> backupProcessManager.startWifi()
            backupProcessManager.isWifiEnabled() -> backupProcessManager.clearCache()
            else -> backupProcessManager.onFinished { progressNotifier.onWarning(error) }
        }
    }

    /**
     * Handle incoming event
     */
    private fun onEvent(event: BusEvent) {
        // Any bus event other than EventUsbConnectionStatus is ignored.
        if (event is EventUsbConnectionStatus) {
            handleUsbStatus(event)
        }
    }

    /**
     * Handle usb status
     */
    private fun handleUsbStatus(eventConnectionUsbStatus: EventUsbConnectionStatus) {
        if (eventConnectionUsbStatus.isConnected) {
            Timber.d("Usb connected!")
            handleUsbConnected()
        } else {
            // A disconnect stops USB monitoring and then calls interruptProcess.
            usbManager.stop()
            interruptProcess()
        }
    }

    /**
     * Handle usb connection status
     */
    private fun handleUsbConnected() {
        when {
            // When connected, pauseTransfer is called only if the controller reports that it is
            // paused; otherwise the event takes the same path as a disconnect.
            backupProcessManager.isPaused() -> {
                Timber.d("Desktop app is connected!")
                backupProcessManager.pauseTransfer()
            }
            else -> {
                usbManager.stop()
                interruptProcess()
            }
        }
    }

    /**
     * Pause backup creating
     */
    private fun pauseBackup() {
        // The interrupt action only calls showNotification on the controller.
        backupProcessManager.showNotification()
    }

    /**
     * Interrupt backup process
     */
    @Throws(Exception::class)
    private fun interruptProcess() {
        // Both the disconnect path and the not-paused connect path end here with a
        // registerReceiver call.
        backupProcessManager.registerReceiver()
    }

    /**
     * Subscribe to events
     */
    private fun subscribeToEvents() {
        // Cancelling the earlier subscription prevents two subscriptions from delivering every
        // event twice.
        subscription?.unsubscribe()
        // Events are subscribed on the io scheduler but delivered on the main thread, so onEvent
        // and the USB handlers run there. In RxJava an error ends the stream, so after the warning
        // is logged no further events arrive until the next start action.
        subscription = rxBus.events
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onEvent,
                { Timber.w(it, "Rx bus error!") })

        // USB monitoring starts only after the subscription exists; it is stopped in onDestroy and
        // on the disconnect paths.
        usbManager.start()
    }

    /**
     * Unsubscribe events
     */
    private fun unsubscribeEvents() {
        // Both calls work when no subscription exists, so onDestroy may call this method more than
        // once.
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Each helper sends an explicit intent whose action string must match a branch in
     * onStartCommand exactly; an unmatched string is silently ignored.
     */
    companion object Launcher {

        /**
         * Start service
         */
        fun startInitBackup(context: Context) {
            Intent(context, CreateDesktopBackupService::class.java).apply {
                action = "action_init_backup_creation"
                // startService delivers the intent to onStartCommand, and it creates the service
                // first if the service is not yet running.
                context.startService(this)
            }
        }

        /**
         * Interrupt selection
         */
        fun interruptSelection(context: Context) {
            Intent(context, CreateDesktopBackupService::class.java).apply {
                action = "action_interrupt_selection"
                context.startService(this)
            }
        }

        /**
         * Start backup
         */
        fun startBackup(context: Context) {
            Intent(context, CreateDesktopBackupService::class.java).apply {
                action = "action_start_backup_creation"
                context.startService(this)
            }
        }

        /**
         * Interrupt backup
         */
        fun interruptBackup(context: Context) {
            Intent(context, CreateDesktopBackupService::class.java).apply {
                action = "action_interrupt_backup_creation"
                context.startService(this)
            }
        }

        /**
         * Stop service
         */
        fun stop(context: Context) {
            Timber.d("Stop desktop backup creation service...")
            Intent(context, CreateDesktopBackupService::class.java).apply {
                // stopService needs no action; it destroys the service, so onDestroy runs its
                // teardown even if a backup job is still running.
                context.stopService(this)
            }
        }
    }
}
