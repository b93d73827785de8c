package de.meldalio.simpleactivation.sdk.business.backup

import android.content.Context
import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import timber.log.Timber

/**
 * Each call except start and restore reads the backup mode from preferences again, so it acts on
 * whatever mode is stored at that moment.
 */
class DefaultBackupRepository(
    private val context: Context,
    private val preferences: AppSettings
) : BackupController {
    /**
     * Always launches the smartphone backup service, whatever backup mode is stored.
     */
    override fun start() {
        CreateBackupService.launcher.start(context)
    }

    /**
     * A null uri throws NullPointerException here, before any service is started.
     */
    override fun restore(uri: Uri?) {
        RestoreBackupService.launcher.start(context, uri!!)
    }

    /**
     * In NONE mode nothing is launched; the call only logs an error.
     */
    override fun run() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.launcher.run(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.launcher.start(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.launcher.start(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.launcher.start(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    /**
     * Both restore modes and NONE fall into the else branch, so they only log an error.
     */
    override fun pause() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.launcher.pause(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.launcher.run(context)
            else -> Timber.e("Backup is in an invalid state!")
        }
    }

    override fun resume() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.launcher.resume(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.launcher.pause(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.launcher.run(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.launcher.run(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    override fun stop() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.launcher.stop(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.launcher.resume(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.launcher.pause(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.launcher.pause(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    override fun cancel() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.launcher.cancel(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.launcher.stop(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.launcher.resume(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.launcher.resume(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }
}
