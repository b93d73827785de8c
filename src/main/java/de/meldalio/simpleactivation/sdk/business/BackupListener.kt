/*
 * Declares the listener contract for backup and restore. It reports progress counts, byte totals
 * per category, restored files, contacts and calendar items, warnings, errors, and lifecycle
 * changes such as pause, cancel, retry, timeout and sync. The interface holds only method
 * signatures, so the order of calls is set by whoever invokes them.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.Uri
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import java.io.File

interface BackupListener {
    fun onBackupStarted()
    fun onProgressUpdated(current: Int, total: Int, max: Int)
    fun onBytesTransferred(bytes: Long)
    fun onCategoryProgress(bytesTransferred: Long, category: Category)
    /**
     * backupFile defaults to null, so callers may omit it. Implementations cannot redeclare that
     * default when overriding.
     */
    fun onBackupFinished(backupFile: Uri? = null)
    fun onRestoreFinished(uri: Uri, restored: Boolean)
    fun onWarning(e: Exception)
    fun onError(e: Exception)
    fun onCountUpdated(count: Int, max: Int, category: Int)
    fun onPhaseProgress(current: Int, total: Int, phase: Int)
    fun onCategoryStarted(category: Category)
    fun onCategoryItemCount(category: Category, itemCount: Int)
    fun onCategoryBytes(bytes: Long, category: Category)
    fun onCategoryCompleted(category: Category)
    fun onDataReady()
    fun onItemDetails(itemName: String, itemType: String, itemPath: String, size: Long)
    fun onSkipped()

    fun onReadyToSend()
    fun onReset()
    fun onFinished()

    fun onRestoreStarted()
    fun onRestoreCompleted()

    fun onStatusMessage(message: String)
    fun onFileRestored(file: File, driveCount: Int)
    fun onItemProgress(itemType: String, progress: Int, total: Int)
    fun onContactRestored(contact: Contact, contactCount: Int)
    fun onCalendarItemRestored(calendar: Calendar, calendarCount: Int)

    fun onPaused()
    fun onCancelled()
    fun onRetry()
    fun onTimeout()
    fun onAbort()
    fun onSuspended()

    fun onSyncStarted()
    fun onSyncFinished()
}
