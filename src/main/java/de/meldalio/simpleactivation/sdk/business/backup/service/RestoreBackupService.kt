/*
 * Runs backup restoration as a started service driven by intent actions: each companion helper
 * sends one action string, and onStartCommand maps it to a call on the injected
 * ProtocolController. The init action puts the service in the foreground and resumes the process.
 * The validate action passes the backup uri to importFromUri under a VALIDATE task. The start
 * action runs a RESTORE task that reports to the BackupListener, hands the stored categories info
 * to the controller and ends with releaseLocks. The stop helper ends the service, and onDestroy
 * then calls markComplete.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import javax.inject.Inject
import timber.log.Timber

/**
 * Service that validates and restores a backup given by its uri.
 */
class RestoreBackupService : Service() {

    /**
     * These lateinit fields stay unset until onCreate injects them, so reading any of them earlier
     * throws.
     */
    @Inject
    lateinit var progressNotifier: BackupListener
    @Inject
    lateinit var notificationBuilder: NotificationProvider
    @Inject
    lateinit var preferences: AppSettings
    @Inject
    lateinit var backupProcessManager: ProtocolController

    private fun validateBackup(backupUri: Uri) {
        backupProcessManager.executeWithCallback(TaskType.VALIDATE) {
            backupProcessManager.importFromUri(backupUri)
        }
    }

    /**
     * While the controller reports itself active, only scanPackages is called; only otherwise is
     * the exception passed to the listener as a warning, inside onFinished.
     */
    private fun handleError(e: Exception) {
        if (backupProcessManager.isActive()) {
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

    private fun initBackup() {
        backupProcessManager.resume()
    }

    private fun startRestore() {
        backupProcessManager.executeWithCallback(TaskType.RESTORE) {
            // Any exception in these steps is printed and sent to handleError instead of being
            // rethrown.
            try {
                progressNotifier.onSyncFinished()
                val data = preferences.infoData
                backupProcessManager.receiveCategories(data.categoriesInfo)
                backupProcessManager.cancelTransfer()
            } catch (e: Exception) {
                e.printStackTrace()
                handleError(e)
            } finally {
                // This runs on success and on failure alike, so locks are released even when
                // reading the settings or passing the categories throws.
                backupProcessManager.releaseLocks()
            }
        }
    }

    private fun cancelRestore() {
        Timber.d("Cancel backup restoration...")
        backupProcessManager.cancelNotification()
    }

    override fun onCreate() {
        super.onCreate()
        SdkApplication.component().inject(this)
    }

    override fun onDestroy() {
        Timber.d("Destroy backup restoration service...")
        backupProcessManager.markComplete()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "action_init_backup_restoration" -> {
                    // Only this action calls startForeground, with notification id 1006.
                    startForeground(1006, notificationBuilder.failedNotification)
                    initBackup()
                }
                "action_validate_backup_restoration" -> {
                    val backupUri = intent.getParcelableExtra<Uri>("extra_backup_uri")
                    validateBackup(backupUri)
                }
                "action_start_backup_restoration" -> startRestore()
                "action_interrupt_backup_restoration" -> cancelRestore()
            }
        }
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from recreating the service after a kill unless a new start intent is pending.
        return START_NOT_STICKY
    }

    companion object {

        /**
         * Each helper sends an explicit intent whose action string must match a branch in
         * onStartCommand; a string that matches no branch is silently ignored there.
         */
        fun initRestoration(context: Context) {
            val intent = Intent(context, RestoreBackupService::class.java)
            intent.action = "action_init_backup_restoration"
            context.startService(intent)
        }

        fun validateRestoration(context: Context, backupUri: Uri) {
            val intent = Intent(context, RestoreBackupService::class.java)
            intent.action = "action_validate_backup_restoration"
            intent.putExtra("extra_backup_uri", backupUri)
            context.startService(intent)
        }

        fun startRestoration(context: Context) {
            val intent = Intent(context, RestoreBackupService::class.java)
            intent.action = "action_start_backup_restoration"
            context.startService(intent)
        }

        fun interruptRestoration(context: Context) {
            val intent = Intent(context, RestoreBackupService::class.java)
            intent.action = "action_interrupt_backup_restoration"
            context.startService(intent)
        }

        /**
         * stopService leads to onDestroy, which calls markComplete on the controller.
         */
        fun stop(context: Context) {
            Timber.d("Stop backup restoration service...")
            context.stopService(Intent(context, RestoreBackupService::class.java))
        }
    }
}
