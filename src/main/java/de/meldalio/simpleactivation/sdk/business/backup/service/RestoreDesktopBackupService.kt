/*
 * Restores a backup sent from the desktop app, driven by intent actions that the companion helpers
 * send and onStartCommand dispatches. The init and start actions both go to the foreground, turn
 * off encryption, reset BackupSettings and resume the ProtocolController, and then they split.
 * Init runs a RESTORE task that waits for the controller to deliver a backup file, reports the
 * file's details and stops the service. Start subscribes to the event bus, starts the USB
 * lifecycle and imports the controller's backup file. onDestroy undoes the subscription and the
 * USB lifecycle and turns encryption back on.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.backup.BackupSettings
import de.meldalio.simpleactivation.sdk.business.backup.BackupException
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import de.meldalio.simpleactivation.sdk.common.file.parseBackupDate
import de.meldalio.simpleactivation.sdk.common.file.parseBackupTime
import de.meldalio.simpleactivation.sdk.common.file.toUri
import de.meldalio.simpleactivation.sdk.common.file.waitUntil
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.EventUsbConnectionStatus
import java.io.File
import javax.inject.Inject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Service that restores a backup transferred from the desktop app.
 */
class RestoreDesktopBackupService : Service() {

    @Inject
    lateinit var progressNotifier: BackupListener
    @Inject
    lateinit var notificationBuilder: NotificationProvider
    @Inject
    lateinit var preferences: AppSettings
    @Inject
    lateinit var backupProcessManager: ProtocolController
    @Inject
    lateinit var rxBus: EventBus
    @Inject
    lateinit var usbManager: ServiceLifecycle
    @Inject
    lateinit var backupEncryptionHelper: EncryptionToggle

    /**
     * Holds the single event bus subscription; it is null until subscribeToEvents runs and is null
     * again after unsubscribeEvents.
     */
    private var subscription: Subscription? = null

    /**
     * Events of any other type are ignored.
     */
    private fun onEvent(event: BusEvent) {
        if (event is EventUsbConnectionStatus) {
            handleUsbStatus(event)
        }
    }

    /**
     * A connection leads to checkDesktopConnected; a disconnect stops the USB lifecycle and falls
     * back to waiting for the desktop.
     */
    private fun handleUsbStatus(status: EventUsbConnectionStatus) {
        if (status.isConnected) {
            Timber.d("Usb connected!")
            checkDesktopConnected()
        } else {
            usbManager.stop()
            waitForDesktop()
        }
    }

    /**
     * isTransferring is checked before isActive, so a transferring controller gets startWifi even
     * when it is also active; only when neither holds is the exception passed to the listener as a
     * warning.
     */
    private fun handleError(e: Exception) {
        if (backupProcessManager.isTransferring()) {
            backupProcessManager.startWifi()
        } else if (backupProcessManager.isActive()) {
            backupProcessManager.scanPackages()
        } else {
            backupProcessManager.onFinished {
                progressNotifier.onWarning(e)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Used by the init action; the encryption and settings changes made here are reverted only in
     * onDestroy, which the service reaches through the stopSelf call at the end of startRestore.
     */
    private fun initBackup() {
        //disable encryption
        backupEncryptionHelper.disable()
        BackupSettings.reset()
        //resume backup process
        backupProcessManager.resume()
        startRestore()
    }

    private fun startRestore() {
        // Unlike restoreFromFile, this task calls stopSelf in its finally block, so the service
        // shuts down after one run whether or not a file arrives.
        backupProcessManager.executeWithCallback(TaskType.RESTORE) {
            try {
                progressNotifier.onSyncFinished()
                backupProcessManager.onTransferComplete()
                // The task blocks until both waits in waitForBackupFile return; it then passes the
                // file's name, parsed date, parsed time and length in bytes to the listener.
                val backupFile = waitForBackupFile()

                progressNotifier.onItemDetails(
                    backupFile.name,
                    backupFile.parseBackupDate(),
                    backupFile.parseBackupTime(), backupFile.length()
                )
            } catch (e: Exception) {
                e.printStackTrace()

                // A BackupException leads to watchPackages; other exceptions go to handleError.
                if (e is BackupException) {
                    backupProcessManager.watchPackages()
                } else {
                    handleError(e)
                }
            } finally {
                // release all locks
                backupProcessManager.releaseLocks()
                // stop service
                stopSelf()
            }
        }
    }

    /**
     * Waits, with the argument 2500, until the controller reports finished, then calls disconnect,
     * then waits the same way for isConnected; the backup file is requested only after both waits
     * have returned.
     */
    private fun waitForBackupFile(): File {
        waitUntil(2500) {
            backupProcessManager.isFinished()
        }
        backupProcessManager.disconnect()
        waitUntil(2500) {
            backupProcessManager.isConnected()
        }
        return backupProcessManager.getBackupFile()
    }

    /**
     * Used by the start action; unlike initBackup, nothing here stops the service when the restore
     * task ends, so the subscription and the USB lifecycle stay active until stop leads to
     * onDestroy.
     */
    private fun startFullRestore() {
        //disable encryption
        backupEncryptionHelper.disable()
        BackupSettings.reset()
        // resume backup process
        backupProcessManager.resume()
        // register event handler
        subscribeToEvents()

        restoreFromFile()
    }

    private fun subscribeToEvents() {
        // Dropping any earlier subscription first keeps repeated start actions from delivering
        // each event more than once.
        subscription?.unsubscribe()
        // Events are subscribed on the io scheduler and handled on the main thread; errors are
        // only logged, and under RxJava rules an error also ends this subscription.
        subscription = rxBus.events
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onEvent, Action1<Throwable> { e ->
                Timber.w(e, "Rx bus error!")
            })
        usbManager.start()
    }

    /**
     * When isPaused holds, the desktop counts as connected and pauseTransfer is called; otherwise
     * the USB lifecycle is stopped and a receiver is registered to wait for the desktop.
     */
    private fun checkDesktopConnected() {
        if (backupProcessManager.isPaused()) {
            Timber.d("Desktop app is connected!")
            backupProcessManager.pauseTransfer()
        } else {
            usbManager.stop()
            waitForDesktop()
        }
    }

    private fun waitForDesktop() {
        backupProcessManager.registerReceiver()
    }

    /**
     * Imports the controller's backup file through its uri, then reports completion and passes the
     * stored categories info; every exception here goes to handleError, and the service keeps
     * running afterwards.
     */
    private fun restoreFromFile() {
        backupProcessManager.executeWithCallback(TaskType.RESTORE) {
            try {
                val backupFile = backupProcessManager.getBackupFile()
                backupProcessManager.importFromUri(backupFile.toUri())

                val data = preferences.infoData
                progressNotifier.onSyncFinished()
                backupProcessManager.receiveCategories(data.categoriesInfo)
                backupProcessManager.cancelTransfer()
            } catch (e: Exception) {
                e.printStackTrace()
                handleError(e)
            } finally {
                backupProcessManager.releaseLocks()
            }
        }
    }

    private fun cancelRestore() {
        Timber.d("Cancel backup restoration...")
        backupProcessManager.cancelNotification()
    }

    private fun unsubscribeEvents() {
        subscription?.unsubscribe()
        subscription = null
    }

    override fun onCreate() {
        super.onCreate()
        SdkApplication.component().inject(this)
    }

    /**
     * The USB lifecycle and the bus subscription are stopped before markComplete, and encryption
     * is set up again because both the init and start actions disabled it.
     */
    override fun onDestroy() {
        Timber.d("Destroy backup restoration service...")
        usbManager.stop()
        unsubscribeEvents()
        backupProcessManager.markComplete()
        //enable encryption
        backupEncryptionHelper.setUpEncryption()
        super.onDestroy()
    }

    /**
     * Both init and start call startForeground with id 1006; a null intent or an unknown action
     * does nothing, and START_NOT_STICKY keeps the system from recreating the service after a kill
     * unless a new start intent is pending.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "action_init_backup_restoration" -> {
                    startForeground(1006, notificationBuilder.failedNotification)
                    initBackup()
                }
                "action_start_backup_restoration" -> {
                    startForeground(1006, notificationBuilder.failedNotification)
                    startFullRestore()
                }
                "action_interrupt_backup_restoration" -> cancelRestore()
            }
        }
        return START_NOT_STICKY
    }

    companion object {

        fun initRestoration(context: Context) {
            val intent = Intent(context, RestoreDesktopBackupService::class.java)
            intent.action = "action_init_backup_restoration"
            context.startService(intent)
        }

        fun startRestoration(context: Context) {
            val intent = Intent(context, RestoreDesktopBackupService::class.java)
            intent.action = "action_start_backup_restoration"
            context.startService(intent)
        }

        /**
         * This only cancels the notification through cancelRestore and leaves the service running;
         * stop is the helper that ends it.
         */
        fun interruptRestoration(context: Context) {
            val intent = Intent(context, RestoreDesktopBackupService::class.java)
            intent.action = "action_interrupt_backup_restoration"
            context.startService(intent)
        }

        fun stop(context: Context) {
            Timber.d("Stop backup restoration service...")
            context.stopService(Intent(context, RestoreDesktopBackupService::class.java))
        }
    }
}
