/*
 * Declares the operations a controller offers for WiFi transfer, backup creation and backup
 * restore. It covers item-level send, receive, zip and restore steps, stream and cache
 * housekeeping, and state queries such as active, connected, paused or finished. The interface
 * itself enforces no order of calls. Many methods carry @Throws, so Java callers of those methods
 * must handle IOException, ZipException or InterruptedException as checked exceptions.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.net.Uri
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import net.lingala.zip4j.exception.ZipException
import java.io.File
import java.io.IOException

interface ProtocolController {
    fun startWifi()
    fun init()
    fun stop()
    fun pause()
    fun resume()
    fun disconnect()
    fun isActive(): Boolean
    fun isConnected(): Boolean
    fun isRunning(): Boolean
    fun registerReceiver()
    fun watchPackages()
    fun unregisterReceiver()

    fun getBackupFile(): File
    fun isWifiEnabled(): Boolean
    fun checkFreeSpace(requiredSize: Long): Boolean
    fun hasEnoughSpace(requiredSize: Long): Boolean
    fun isCancelled(): Boolean
    fun finishRestore()
    @Throws(InterruptedException::class)
    fun restoreItem(itemSelection: ItemSelection)
    fun clearCache()
    @Throws(IOException::class)
    fun createBackupFolder()
    @Throws(IOException::class)
    fun writeInfo(infoData: InfoData)
    @Throws(InterruptedException::class, ZipException::class)
    fun receiveCategories(categories: List<CategoryInfo>)
    @Throws(IOException::class)
    fun backupCategory(category: Category, checkSum: String = "")
    @Throws(IOException::class)
    fun finishBackup()
    @Throws(IOException::class)
    fun prepareRestore()

    fun markComplete()

    fun isTransferring(): Boolean
    fun createBackup()
    fun restoreBackup()
    fun deleteBackup()
    @Throws(IOException::class, ZipException::class)
    fun zipItems(itemSelections: List<ItemSelection>)
    fun cancelTransfer()
    fun cancelNotification()
    fun scanPackages()
    @Throws(IOException::class)
    fun restoreItems(itemSelections: List<ItemSelection>)
    @Throws(IOException::class)
    fun readBackupInfo()

    fun prepareTransfer()

    fun setEnabled(boolean: Boolean)
    fun showNotification()
    fun resetState()
    @Throws(IOException::class)
    fun closeStreams()
    @Throws(IOException::class)
    fun flushBuffers()
    fun isPaused(): Boolean
    fun isFinished(): Boolean
    fun pauseTransfer()
    @Throws(InterruptedException::class)
    fun sendItem(itemSelection: ItemSelection)
    fun executeWithCallback(taskType: TaskType, doAfter: () -> Unit)
    @Throws(IOException::class)
    fun backupItem(category: Category, reselection: ItemSelection)
    fun setTargetPath(path: String)
    fun importFromUri(uri: Uri)
    @Throws(InterruptedException::class)
    fun receiveItem(itemSelection: ItemSelection)
    fun onFinished(doOnFinish: () -> Unit)
    fun startReceiving()
    fun releaseLocks()
    fun onTransferComplete()
}
