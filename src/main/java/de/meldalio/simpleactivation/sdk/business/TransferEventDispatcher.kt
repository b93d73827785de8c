/*
 * Turns BackupListener callbacks from the backup, transfer and restore work into bus events,
 * notification progress updates and service shutdowns. Each callback posts one event through
 * rxBus, and many also log and push a progress value to the NotificationProvider. Two pieces of
 * state are shared across calls. infoData is replaced with a copy from AppSettings by onDataReady
 * and onSyncFinished, and the byte callbacks then add to it. progressPercent keeps the
 * notification from moving backwards. Which service is stopped, and whether stored data is
 * cleared, depends on the BackupMode or DeviceMode held in AppSettings when the callback runs.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.Context
import android.net.Uri

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventAppInstalled
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupError
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFileReceived
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupProgress
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupSelectionCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupStart
import de.meldalio.simpleactivation.sdk.repository.model.EventCheckBackupValidity
import de.meldalio.simpleactivation.sdk.repository.model.EventDataCleared
import de.meldalio.simpleactivation.sdk.repository.model.EventMultipleSendersConnected
import de.meldalio.simpleactivation.sdk.repository.model.EventNoBackupFileFound
import de.meldalio.simpleactivation.sdk.repository.model.EventProtocolInitError
import de.meldalio.simpleactivation.sdk.repository.model.EventProtocolInitialized
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCalendar
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCalendarEntries
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCall
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCategory
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreContact
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSms
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreStarted
import de.meldalio.simpleactivation.sdk.repository.model.EventScanFile
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferError
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferProgress
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferStart
import de.meldalio.simpleactivation.sdk.repository.model.InfoData

import java.io.File

import timber.log.Timber

internal class TransferEventDispatcher(
    private val context: Context,
    private val rxBus: EventBus,
    private val preferences: AppSettings,
    private val availableStorageSubject: LongValueSubject,
    private val notificationBuilder: NotificationProvider
) : BackupListener {

    /**
     * Starts with no categories, so byte callbacks that arrive before onDataReady or
     * onSyncFinished find no matching category and add nothing, and events carry this empty
     * snapshot.
     */
    private var infoData: InfoData = InfoData(listOf())
    /**
     * Highest percentage shown in the notification for the current run. It is reset to 0 when a
     * run starts and set to 100 by onBackupFinished and onSuspended, after which byte callbacks no
     * longer change the notification unless the computed percentage exceeds 100.
     */
    private var progressPercent = 0

    private fun postEvent(event: BusEvent) {
        rxBus.postEvent(event)
    }

    /**
     * The mode is read from AppSettings on every call, so the service stopped matches the mode
     * stored at that moment; with NONE nothing is stopped and only an error is logged.
     */
    private fun stopBackupService() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE -> CreateBackupService.stop(context)
            BackupMode.CREATE_DESKTOP -> CreateDesktopBackupService.stop(context)
            BackupMode.RESTORE_SMART_PHONE -> RestoreBackupService.stop(context)
            BackupMode.RESTORE_DESKTOP -> RestoreDesktopBackupService.stop(context)
            BackupMode.NONE -> Timber.e("Backup is is an invalid state! None")
        }
    }

    /**
     * Clears stored transfer data for any of the four active backup modes; the fallback branch
     * only logs.
     */
    private fun clearTransferData() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE,
            BackupMode.CREATE_DESKTOP,
            BackupMode.RESTORE_SMART_PHONE,
            BackupMode.RESTORE_DESKTOP -> ClearDataService.clear(context)
            else -> Timber.d("No clear process needed")
        }
    }

    override fun onBackupStarted() {
        postEvent(EventProtocolInitialized())
    }

    /**
     * The raw progress value goes to the notification here, not the monotonic progressPercent, so
     * this value can move the notification in either direction.
     */
    override fun onProgressUpdated(restored: Int, total: Int, progress: Int) {
        Timber.d("Restored $restored/$total calls from call log, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreCall(infoData, restored, total, progress))
    }

    /**
     * Publishes the byte count unchanged to availableStorageSubject; no state in this class
     * changes.
     */
    override fun onBytesTransferred(bytes: Long) {
        availableStorageSubject.publish(bytes)
    }

    override fun onCategoryProgress(bytes: Long, category: Category) {
        // Categories are matched by id, so bytes for an id that is not in infoData are dropped
        // silently.
        infoData.categoriesInfo.find { it.category.id == category.id }?.addProcessedBytes(bytes)
        // Example: with progressPercent at 40, a computed 40 leaves the notification alone, while
        // 43 stores 43 and updates the notification; the progress event below is posted in both
        // cases.
        val progress = infoData.selectedProgressPercent()
        Timber.d("Progress $progress% (${infoData.processed} / ${infoData.selectedItemSize})")
        // Update notification only if percentage increases
        if (progress > progressPercent) {
            // Save the current progress percentage and update notification progress
            progressPercent = progress
            notificationBuilder.updateProgress(progress)
        }
        postEvent(EventTransferProgress(infoData))
    }

    override fun onBackupFinished(uri: Uri?) {
        // With the marker at 100, late byte callbacks that compute 100 or less can no longer
        // change the notification. The uri may be null and is passed through unchanged.
        progressPercent = 100
        stopBackupService()
        postEvent(EventBackupFinish(infoData, uri))
    }

    override fun onRestoreFinished(backupUri: Uri, isValid: Boolean) {
        Timber.d("Backup with uri: $backupUri is valid = $isValid")
        // Only logs and posts; no service is stopped and no state is reset.
        postEvent(EventCheckBackupValidity(backupUri, isValid))
    }

    override fun onCalendarItemRestored(calendar: Calendar, progress: Int) {
        Timber.d("Calendar: [name:${calendar.displayName}, accountName:${calendar.accountName}, " +
            "accountType:${calendar.accountType} details restored, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreCalendar(infoData, calendar, progress))
    }

    /**
     * Unlike the byte callbacks, the lookup uses first with equality, which throws
     * NoSuchElementException when no category in infoData equals the argument, for example before
     * onDataReady has loaded it. No byte counts change before the snapshot is posted.
     */
    override fun onCategoryStarted(category: Category) {
        infoData.categoriesInfo.first { it.category == category }.processedItems
        postEvent(EventTransferProgress(infoData))
    }

    override fun onCategoryItemCount(category: Category, progress: Int) {
        // The category's text resource is resolved through context only for the log line.
        Timber.d("Category [${context.getString(category.textRes)}] restored, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreCategory(infoData, category, progress))
    }

    override fun onContactRestored(contact: Contact, progress: Int) {
        Timber.d("Contact: ${contact.name?.displayName} restored, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreContact(infoData, contact, progress))
    }

    override fun onFileRestored(file: File, progress: Int) {
        Timber.d("File: ${file.path} scanned, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventScanFile(infoData, file, progress))
    }

    /**
     * Only posts the error; unlike onWarning, no service is stopped and no data is cleared.
     */
    override fun onError(error: Exception) {
        postEvent(EventTransferError(error))
    }

    override fun onStatusMessage(packageName: String) {
        Timber.d("Application: $packageName installed")
        postEvent(EventAppInstalled(packageName))
    }

    override fun onItemProgress(calendarName: String, count: Int, progress: Int) {
        Timber.d("$count events for calendar: $calendarName restored, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreCalendarEntries(infoData, calendarName, count, progress))
    }

    /**
     * Date and time arrive as strings and are passed on without parsing.
     */
    override fun onItemDetails(backupFileName: String, backupFileDate: String, backupFileTime: String, size: Long) {
        Timber.d("Received backup file: $backupFileName from desktop")
        postEvent(EventBackupFileReceived(backupFileName, backupFileDate, backupFileTime, size))
    }

    /**
     * Posts EventProtocolInitError and stops nothing.
     */
    override fun onCancelled() {
        postEvent(EventProtocolInitError())
    }

    override fun onCountUpdated(restored: Int, total: Int, progress: Int) {
        Timber.d("Restored $restored/$total sms from sms history, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreSms(infoData, restored, total, progress))
    }

    /**
     * Does the same byte accounting as onCategoryProgress and shares progressPercent with it, but
     * drives updateBackupProgress and posts EventBackupProgress instead.
     */
    override fun onCategoryBytes(bytes: Long, category: Category) {
        infoData.categoriesInfo.find { it.category.id == category.id }?.addProcessedBytes(bytes)
        val progress = infoData.selectedProgressPercent()
        Timber.d("Progress $progress% (${infoData.processed} / ${infoData.selectedItemSize})")
        // Update notification only if percentage increases
        if (progress > progressPercent) {
            // Save the current progress percentage and update notification progress
            progressPercent = progress
            notificationBuilder.updateBackupProgress(progress)
        }
        postEvent(EventBackupProgress(infoData))
    }

    /**
     * Uses the same equality lookup as onCategoryStarted, so an unknown category throws; it posts
     * a backup progress snapshot without changing byte counts.
     */
    override fun onCategoryCompleted(category: Category) {
        infoData.categoriesInfo.first { it.category == category }.processedItems
        postEvent(EventBackupProgress(infoData))
    }

    /**
     * The service is stopped, then data is cleared, then EventBackupError is posted. onRetry,
     * onTimeout and onAbort use the same three steps in the same order and differ only in the
     * event they post.
     */
    override fun onWarning(error: Exception) {
        stopBackupService()
        clearTransferData()
        postEvent(EventBackupError(error))
    }

    override fun onPaused() {
        postEvent(EventMultipleSendersConnected())
    }

    override fun onPhaseProgress(restored: Int, total: Int, progress: Int) {
        Timber.d("Restored $restored/$total item from user settings, Progress: $progress")
        notificationBuilder.setProgress(progress)
        postEvent(EventRestoreSettingsItem(infoData, restored, total, progress))
    }

    /**
     * Takes a fresh copy from AppSettings for each run and resets progressPercent, so a second run
     * starts from 0 rather than from the previous run's highest value.
     */
    override fun onDataReady() {
        infoData = preferences.infoData.copy()
        progressPercent = 0
        postEvent(EventTransferStart(infoData))
    }

    /**
     * Stops the send or receive service chosen by DeviceMode, then posts EventTransferFinish with
     * the last snapshot; unlike onFinished, no data is cleared.
     */
    override fun onSuspended() {
        progressPercent = 100
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> SendDataService.stop(context)
            DeviceMode.RECEIVE -> ReceiveDataService.stop(context)
            DeviceMode.NONE -> Timber.e("Device is is an invalid state! None")
        }
        postEvent(EventTransferFinish(infoData))
    }

    /**
     * Posts EventTransferCancel before stopping anything. Only in RECEIVE mode is stored data also
     * cleared, after the receive service is stopped.
     */
    override fun onFinished() {
        postEvent(EventTransferCancel())
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> SendDataService.stop(context)
            DeviceMode.RECEIVE -> {
                ReceiveDataService.stop(context)
                ClearDataService.clear(context)
            }
            DeviceMode.NONE -> Timber.e("Device is is an invalid state! None")
        }
    }

    /**
     * Stops ClearDataService and reports the clearing as done.
     */
    override fun onReset() {
        ClearDataService.stop(context)
        postEvent(EventDataCleared())
    }

    /**
     * Stops the backup service but, unlike onRetry and onTimeout, leaves stored data in place.
     */
    override fun onSyncStarted() {
        Timber.d("Backup selection cancelled")
        stopBackupService()
        postEvent(EventBackupSelectionCancel())
    }

    /**
     * Resets state in the same way as onDataReady but posts EventBackupStart.
     */
    override fun onSyncFinished() {
        infoData = preferences.infoData.copy()
        progressPercent = 0
        postEvent(EventBackupStart(infoData))
    }

    override fun onRetry() {
        stopBackupService()
        clearTransferData()
        // The message is resolved from resources at call time, so it follows the current
        // configuration.
        val message = context.getString(R.string.backup_restoration_cancelled_text)
        postEvent(EventBackupCancel(message))
    }

    override fun onTimeout() {
        stopBackupService()
        clearTransferData()
        postEvent(EventNoBackupFileFound())
    }

    override fun onAbort() {
        stopBackupService()
        clearTransferData()
        // Follows the same steps as onRetry with a different message resource.
        val message = context.getString(R.string.usb_disconnected_error)
        postEvent(EventBackupCancel(message))
    }

    override fun onSkipped() {
        Timber.d("Restoration process started")
        postEvent(EventRestoreStarted())
    }

    /**
     * Posts EventRestoreCancel first, then stops RestoreDataService and clears data for any active
     * BackupMode.
     */
    override fun onReadyToSend() {
        postEvent(EventRestoreCancel())
        RestoreDataService.stop(context)
        clearTransferData()
    }

    /**
     * Shuts down in the same way as onReadyToSend but posts EventRestoreFinished with the current
     * infoData.
     */
    override fun onRestoreStarted() {
        postEvent(EventRestoreFinished(infoData))
        RestoreDataService.stop(context)
        clearTransferData()
    }

    /**
     * Posts only; nothing is stopped or cleared.
     */
    override fun onRestoreCompleted() {
        postEvent(EventAppFinished())
    }
}
