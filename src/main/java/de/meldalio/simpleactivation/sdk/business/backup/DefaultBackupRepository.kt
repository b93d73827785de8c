/*
 * Sends each BackupController step to one of four backup services. For run, pause, resume, stop
 * and cancel, the service is picked by the BackupMode read from AppSettings on every call, so the
 * outcome depends on the mode stored at that moment. start and restore ignore the mode and always
 * use the smartphone create and restore services. Modes that don't match only log an error through
 * Timber and throw nothing. The interface's alias methods, such as prepare, continueRestore and
 * acceptBackup, end up in these same methods.
 */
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
 * context is passed to every service call, and preferences is only used to look up the current
 * BackupMode.
 */
class DefaultBackupRepository(
    private val context: Context,
    private val preferences: AppSettings
) : BackupController {
    override fun start() {
        CreateBackupService.startScanBackupDirectory(context)
    }

    override fun restore(uri: Uri?) {
        // The interface allows a null uri, but the !! here throws a NullPointerException on null
        // before any service is reached.
        RestoreBackupService.validateRestoration(context, uri!!)
    }

    override fun run() {
        // NONE starts no service and only logs, so a call made before a mode is stored has no
        // effect.
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.startInitBackupCreation(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.startInitBackup(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.initRestoration(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.initRestoration(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    override fun pause() {
        // Pausing only exists for the two create modes; both restore modes and NONE fall into else
        // and only log.
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.startInterruptSelection(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.interruptSelection(context)
            else -> Timber.e("Backup is in an invalid state!")
        }
    }

    override fun resume() {
        when (BackupMode.getBackupMode(preferences)) {
            // resume calls each service's start methods, while run calls the init ones, so the
            // same mode routes to different entry points.
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.startBackupCreation(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.startBackup(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.startRestoration(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.startRestoration(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    override fun stop() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.stop(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.stop(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.stop(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.stop(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }

    override fun cancel() {
        when (BackupMode.getBackupMode(preferences)) {
            // cancel reaches each service's interrupt methods, not stop, so stop and cancel
            // trigger different service actions.
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.interruptBackupCreation(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.interruptBackup(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.interruptRestoration(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.interruptRestoration(context)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
        }
    }
}
