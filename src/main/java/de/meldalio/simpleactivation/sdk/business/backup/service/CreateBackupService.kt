/*
 * An Android started service that turns intent actions into backup work on an injected
 * ProtocolController. The companion helpers each send an explicit intent with one action, and
 * onStartCommand routes that action to a scan, an init, a backup run, a cancel or a listener call.
 * A backup run reads the stored info from AppSettings and hands it to writeInfo. It then walks the
 * selected categories and ends each with backupCategory. Every path shares the one
 * backupProcessManager, and onDestroy always calls markComplete on it.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.backup.BackupFileNames
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import javax.inject.Inject
import timber.log.Timber

/**
 * All four fields are lateinit and are filled only in onCreate, so reading one before injection
 * throws UninitializedPropertyAccessException.
 */
class CreateBackupService : Service() {
    /**
     * Receives onSyncStarted for the selection-cancel action, onSyncFinished at the start of a run
     * and onWarning on some failures.
     */
    @Inject
    lateinit var progressNotifier: BackupListener

    @Inject
    lateinit var preferences: AppSettings

    @Inject
    lateinit var notificationBuilder: NotificationProvider

    @Inject
    lateinit var backupProcessManager: ProtocolController

    companion object {

        /**
         * The init action pairs with notification id 1006 when it goes to the foreground.
         */
        const val ACTION_INIT_BACKUP = "action_init_backup_creation"
        const val BACKUP_PROGRESS_NOTIFICATION_ID = 1006

        const val ACTION_START_BACKUP = "action_start_backup_creation"
        const val ACTION_CANCEL_BACKUP = "action_interrupt_backup_creation"
        const val ACTION_CANCEL_SELECTION = "action_interrupt_selection"

        /**
         * The scan uses its own foreground id, 1008, which keeps it apart from the backup progress
         * notification.
         */
        const val ACTION_SCAN_BACKUP_DIRECTORY = "action_scan_backup_directory"
        const val BACKUP_SCAN_NOTIFICATION_ID = 1008

        /**
         * If the service is already running, startService delivers another onStartCommand to the
         * same instance instead of creating a second one.
         */
        fun startScanBackupDirectory(context: Context) {
            val startIntent = Intent(context, CreateBackupService::class.java)
            startIntent.action = ACTION_SCAN_BACKUP_DIRECTORY
            context.startService(startIntent)
        }

        fun startInitBackupCreation(context: Context) {
            val startIntent = Intent(context, CreateBackupService::class.java)
            startIntent.action = ACTION_INIT_BACKUP
            context.startService(startIntent)
        }

        fun startInterruptSelection(context: Context) {
            val startIntent = Intent(context, CreateBackupService::class.java)
            startIntent.action = ACTION_CANCEL_SELECTION
            context.startService(startIntent)
        }

        fun startBackupCreation(context: Context) {
            val startIntent = Intent(context, CreateBackupService::class.java)
            startIntent.action = ACTION_START_BACKUP
            context.startService(startIntent)
        }

        fun interruptBackupCreation(context: Context) {
            val startIntent = Intent(context, CreateBackupService::class.java)
            startIntent.action = ACTION_CANCEL_BACKUP
            context.startService(startIntent)
        }

        /**
         * stopService leads to onDestroy and markComplete, whether or not a run is still in
         * progress.
         */
        fun stop(context: Context) {
            Timber.d("Stop backup creation service...")
            context.stopService(Intent(context, CreateBackupService::class.java))
        }
    }

    /*******************************************
     *
     * Android Service lifecycle
     *
     *******************************************/

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Android calls onCreate before the first onStartCommand, so the injected fields are set
     * before any action is handled.
     */
    override fun onCreate() {
        super.onCreate()
        SdkApplication.getComponent().inject(this)
    }

    override fun onDestroy() {
        Timber.d("Destroy backup creation service...")
        // Runs on stopSelf and on stop alike, so markComplete is reached however the
        // service ends.
        backupProcessManager.markComplete()
        super.onDestroy()
    }

    /**
     * A null intent or an unknown action matches no branch and does nothing. START_NOT_STICKY
     * means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_INIT_BACKUP -> {
                startForeground(BACKUP_PROGRESS_NOTIFICATION_ID, notificationBuilder.failedNotification)
                initBackupCreation()
            }

            ACTION_START_BACKUP -> runBackupCreation()
            ACTION_CANCEL_BACKUP -> cancelBackupCreation()
            // This branch only notifies the listener and makes no call on backupProcessManager.
            ACTION_CANCEL_SELECTION -> progressNotifier.onSyncStarted()
            ACTION_SCAN_BACKUP_DIRECTORY -> {
                startForeground(BACKUP_SCAN_NOTIFICATION_ID, notificationBuilder.completeNotification)
                scanBackupDirectory()
            }
        }
        return Service.START_NOT_STICKY
    }

    /*******************************************
     *
     * Backup implementation
     *
     *******************************************/

    private fun scanBackupDirectory() {
        Timber.d("Scan backup directory")

        // init runs before the scan task is handed to executeWithCallback.
        backupProcessManager.init()
        // Once the scan completes, stop runs inside BackupUtils.runSafely, then stopSelf ends the
        // service, which in turn triggers onDestroy and markComplete.
        backupProcessManager.executeWithCallback(TaskType.SCAN, {
            BackupUtils.runSafely {
                backupProcessManager.stop()
            }
            stopSelf()
        })
    }

    private fun initBackupCreation() {
        // pause runs on a new plain thread, so onStartCommand returns without waiting for it.
        Thread {
            backupProcessManager.pause()
        }.start()
    }

    /**
     * Unlike the scan path, this callback neither calls init first nor calls stopSelf at the end.
     */
    private fun runBackupCreation() {
        // Each category is processed in order; any failure aborts the remaining steps
        backupProcessManager.executeWithCallback(TaskType.BACKUP, {
            // Because of finally, releaseLocks runs after both the success path and the catch
            // path.
            try {
                // Opens the archive that confirmBackup names SA_Backup_<timestamp>.zip, then
                // writes the info from the stored settings after onSyncFinished.
                backupProcessManager.setTargetPath(BackupFileNames.zipFileName())
                progressNotifier.onSyncFinished()

                // The same info object is written to the archive and then iterated, so the written
                // info matches the categories that are processed.
                val infoData = preferences.getInfoData()
                backupProcessManager.writeInfo(infoData)

                for (info in infoData.categoriesInfo) {
                    val category = info.category
                    when (category) {
                        // The five media-like categories share one helper that backs up each
                        // selected item separately.
                        Category.IMAGES, Category.VIDEOS, Category.MUSIC, Category.DOCUMENTS, Category.APPS -> backupMediaCategory(info)
                        Category.CONTACTS -> backupContacts(info)
                        Category.CALENDAR -> backupCalendars(info)
                        Category.CALL_LOG -> backupCallLog(info)
                        Category.SMS -> backupSms(info)
                        Category.SETTINGS -> backupSettings(info)
                    }
                }

                /*
                Reset the process state and buffers
                 */
                resetProcessState()
                // unregisterReceiver is reached only when every category finished without
                // throwing.
                backupProcessManager.unregisterReceiver()
            } catch (e: Exception) {
                e.printStackTrace()
                /*
                On failure either clear the cache or pass the error on to the listener
                 */
                BackupUtils.runSafely {
                    // The condition decides which path is taken. With wifi enabled the cache is
                    // cleared and the listener is not told. With wifi disabled, onWarning(e) is
                    // called through onFinished.
                    if (backupProcessManager.isWifiEnabled()) {
                        backupProcessManager.clearCache()
                    } else {
                        backupProcessManager.onFinished {
                            progressNotifier.onWarning(e)
                        }
                    }
                }
            } finally {
                backupProcessManager.releaseLocks()
            }
        })
    }

    private fun backupMediaCategory(info: CategoryInfo) {
        Timber.d("Backup media from category: ${getString(info.category.textRes)}...")
        // An empty selection makes no backupItem calls.
        for (selectedItem in info.itemsInfoSelection) {
            val category = info.category
            /*
            Initiate the backup process for each selected item within each category.
             */
            backupProcessManager.backupItem(category, selectedItem)
        }
    }

    private fun backupContacts(info: CategoryInfo) {
        Timber.d("Backup contacts...")

        // groupBy keeps the order in which each id first appears. For example, items with ids [5,
        // 7, 5] become two groups, 5 to [first, third] and 7 to [second], so zipItems is called
        // twice.
        val contacts = info.itemsInfoSelection.groupBy { it.itemInfo.item.id }

        for (entry in contacts) {
            val pojoUser = entry.value
            backupProcessManager.zipItems(pojoUser)
        }
        // createBackup and backupCategory run after the loop even when the selection is empty.
        backupProcessManager.createBackup()
        backupProcessManager.backupCategory(Category.CONTACTS)
    }

    private fun backupCalendars(info: CategoryInfo) {
        Timber.d("Backup calendars...")
        // Items are sent one at a time, then restoreBackup and deleteBackup run in that order
        // before the category is closed.
        for (selectedItem in info.itemsInfoSelection) {
            backupProcessManager.sendItem(selectedItem)
        }

        backupProcessManager.restoreBackup()
        backupProcessManager.deleteBackup()
        backupProcessManager.backupCategory(Category.CALENDAR)
    }

    private fun backupCallLog(info: CategoryInfo) {
        Timber.d("Backup call log...")
        // Each call-log item goes to receiveItem, and prepareRestore follows once the whole
        // selection is processed.
        for (selectedItem in info.itemsInfoSelection) {
            backupProcessManager.receiveItem(selectedItem)
        }

        backupProcessManager.prepareRestore()
        backupProcessManager.backupCategory(Category.CALL_LOG)
    }

    private fun backupSms(info: CategoryInfo) {
        Timber.d("Backup sms history...")
        // Each SMS item goes to restoreItem, then finishRestore runs before backupCategory.
        for (selectedItem in info.itemsInfoSelection) {
            backupProcessManager.restoreItem(selectedItem)
        }

        backupProcessManager.finishRestore()
        backupProcessManager.backupCategory(Category.SMS)
    }

    private fun backupSettings(info: CategoryInfo) {
        Timber.d("Backup user settings (wallpaper, default sound, volumes)..")
        // Grouping by item id works as in backupContacts, so there is one restoreItems call per
        // distinct id.
        val settings = info.itemsInfoSelection.groupBy { it.itemInfo.item.id }
        for (entry in settings) {
            val pojoSetting = entry.value
            backupProcessManager.restoreItems(pojoSetting)
        }

        backupProcessManager.readBackupInfo()
        backupProcessManager.backupCategory(Category.SETTINGS)
    }

    /**
     * resetState is called both before and after flushBuffers.
     */
    private fun resetProcessState() {
        backupProcessManager.resetState()
        backupProcessManager.flushBuffers()
        backupProcessManager.resetState()
    }

    /**
     * Only the manager is stopped here, and the service itself keeps running until it is stopped
     * or calls stopSelf.
     */
    private fun cancelBackupCreation() {
        Timber.d("Cancel backup creation...")
        backupProcessManager.stop()
    }
}
