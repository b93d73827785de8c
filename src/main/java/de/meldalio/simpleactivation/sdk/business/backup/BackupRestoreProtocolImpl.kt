/*
 * Restores a password-protected zip backup: it opens the archive from a Uri, stores the archive's
 * info data in the app settings, then extracts entries category by category into the cache
 * directory or the storage root and reports byte progress to the listener. The expected order is
 * start (task manager init and media pause), then openBackup, which sets the shared zipFile and
 * checks it, then the extract calls, then finish. closeBackup drops the archive, while reset and
 * shutdown2 act only on the task manager. Each extract method strips the category prefix from a
 * header's name before checking that the target stays inside the destination, so files land
 * without their category folder.
 */
package de.meldalio.simpleactivation.sdk.business.backup

import android.content.Context
import android.net.Uri
import com.google.gson.JsonParser
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import okio.Okio
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 *
 * @property context , the application context
 * @property progressNotifier , Used to send notifications of the restore progress
 * @property mediaPlayerManager , used to pause the music playing when the restore process begins and to resume it when it is finished
 * @property zipFile , the zip file of the backup
 * @property taskManager , manages the tasks the restore protocol runs
 * @property restoreCompleted , flag set when the restore is completed and cleared on reset
 * @property storageManager, used to get the files and folders the backup data is read from and extracted to
 *
 * This class represents the protocol used to restore a certain backup from the input storage.
 *
 */
class BackupRestoreProtocolImpl(
    private val context: Context,
    val taskManager: TaskManager2,
    private val mediaPlayerManager: Pausable,
    private val progressNotifier: BackupListener,
    private val storageManager: FileRepository,
    private val preferences: AppSettings,
    private val backupDecrypter: ZipPasswordApplier,
) : RestoreBackupProtocol {
    /**
     * Set by openBackup and cleared by closeBackup. While it is null, every extract method
     * extracts nothing and reports no progress.
     */
    private var zipFile: ZipFile? = null
    /**
     * Set to true by finish and back to false by reset.
     */
    private var restoreCompleted = false

    /**
     * Used to signal to the user of the callback that a block of data of the given size and category has been transferred
     */
    private fun advanceProgress(size: Long, category: Category) {
        // Both callbacks fire on every call, so onCategoryCompleted is reported once per item or
        // event, not once per category.
        progressNotifier.onCategoryBytes(size, category)
        progressNotifier.onCategoryCompleted(category)
    }

    /**
     * Checks that the given entry name resolves to a location inside the given destination directory
     */
    private fun isInsideDirectory(destination: String, entryName: String): Boolean {
        // canonicalFile resolves ".." and symlinks, so the check compares real paths. With base
        // /data/cache and entry "../x", the target becomes /data/x, which fails the prefix test.
        val base = File(destination).canonicalFile
        val target = File(base, entryName).canonicalFile
        // The trailing separator keeps a sibling such as /data/cache2 from passing the check for
        // /data/cache.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        val inside = target.path.startsWith(prefix)
        if (!inside) {
            Timber.w("[Backup restore protocol] Skipping entry outside of destination: $entryName")
        }
        return inside
    }

    /**
     * Extracts the info data from the input .zip, stores it and checks that it lists at least one category
     */
    @Throws(IOException::class, ZipException::class)
    private fun isBackupValid(): Boolean {
        Timber.d("[Backup restore protocol] Check backup validity...")
        var retVal = false

        zipFile?.apply {
            // The entry is extracted into the cache directory. It is then read back through
            // getCategoryDirectory(Category.INFO_DATA), which has to point at that extracted file.
            extractFile("infoData", context.cacheDir.path)

            val file = storageManager.getCategoryDirectory(Category.INFO_DATA)
            val source = Okio.source(file)
            val bufferedInput = Okio.buffer(source)
            // use closes the buffered source once the whole file has been read as UTF-8.
            val jsonString = bufferedInput.use { it.readUtf8() }
            JsonParser().parse(jsonString)?.let {
                val infoData = BackupUtils.fromJson(it.toString(), InfoData::class.java)
                preferences.setInfoData(infoData)
                // The info data is saved even when it lists no categories, but the backup counts
                // as valid only with at least one. If zipFile is null, the method returns false.
                retVal = infoData.categoriesInfo.isNotEmpty()
            }
        }

        return retVal
    }

    override fun start() {
        // Failures are reported as warnings instead of being thrown. If init throws, the media is
        // not paused.
        try {
            taskManager.init()
            mediaPlayerManager.pause()
        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onWarning(e)
        }
    }

    override fun openBackup(uri: Uri?) {
        try {
            val path = uri?.let { FileUtils.helper.getPathFromUri(context, uri) }
            zipFile = ZipFile(path)
            backupDecrypter.applyPassword(zipFile)
            val isBackupValid = isBackupValid()
            // If any earlier step throws, this callback is skipped and onWarning gets the
            // exception instead.
            uri?.let { progressNotifier.onRestoreFinished(uri, isBackupValid) }
        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onWarning(e)
        }
    }

    @Throws(InterruptedException::class, ZipException::class)
    override fun extractCategoryDetails(categoryInfo: CategoryInfo) {
        val cat = categoryInfo.category
        val dirName = BackupPaths.categoryPrefix(cat)

        Timber.d("[Backup restore protocol] Extract persistence details file for category: $dirName ...")
        // Thread.sleep throws InterruptedException when the thread is interrupted. This lets a
        // cancelled task stop at this point, which is why it appears in @Throws.
        Thread.sleep(10)

        zipFile?.apply {
            // A header matches when its name, with the first occurrence of the category prefix
            // removed, equals "/" plus the details name.
            val detailsPath = "/${BackupPaths.categoryDetailsName(cat)}"
            val fileHeader = BackupPaths.fileHeaders(zipFile!!, cat).find { (it as FileHeader).fileName.replaceFirst(dirName, "") == detailsPath }
            fileHeader?.let {
                val header = it as FileHeader
                // The header's name is rewritten in place, so extractFile writes the file directly
                // under the cache directory rather than inside a category folder.
                header.fileName = header.fileName.replaceFirst(dirName, "")
                if (isInsideDirectory(context.cacheDir.path, header.fileName)) {
                    extractFile(header, context.cacheDir.path)
                }
            }

            // Contacts and settings report their per-item progress in extractContacts and
            // extractSettings.
            if (cat != Category.CONTACTS && cat != Category.SETTINGS) {
                categoryInfo.itemsInfoSelection.forEach { itemInfoSelection ->
                    advanceProgress(itemInfoSelection.itemInfo.sizeBytes, cat)
                }
            }
        }
    }

    @Throws(InterruptedException::class, ZipException::class)
    override fun extractCalendarEvent(itemInfoSelection: ItemSelection) {
        val dirName = BackupPaths.categoryPrefix(Category.CALENDAR)
        // The id is the last segment of the item uri. For ".../events/42" the entry searched is
        // "/calendarEventDetails_42".
        val backupItemId = itemInfoSelection.itemInfo.item.uri.split("/").last()
        Timber.d("[Backup Restore Protocol] Extract calendar event details for: ${itemInfoSelection.itemInfo.item.text}")

        zipFile?.apply {
            Thread.sleep(10)
            val fileHeader = BackupPaths.fileHeaders(this, Category.CALENDAR).find { (it as FileHeader).fileName.replaceFirst(dirName, "") == "/calendarEventDetails_%s".format(backupItemId) }
            fileHeader?.let {
                val header = it as FileHeader
                header.fileName = header.fileName.replaceFirst(dirName, "")
                if (isInsideDirectory(context.cacheDir.path, header.fileName)) {
                    extractFile(header, context.cacheDir.path)
                }
            }

            // Sums the subcategory item sizes, so sizes of 100 and 250 report 350. With no
            // subcategory it reports 0. Progress is sent even when no header matched.
            val dataLength = itemInfoSelection.subcategory?.itemsInfoSelection?.map { it.itemInfo.sizeBytes }?.fold(0L) { sum, element -> sum + element }?: 0L
            advanceProgress(dataLength, Category.CALENDAR)
        }
    }

    override fun interrupt() {
        Timber.d("[Backup restore protocol] Interrupt...")
        BackupUtils.runSafely {
            // Cancellation is held in the task manager, and isCancelled reads it back from there.
            taskManager.cancelTasks(TaskType.RESTORE)
        }
    }

    @Suppress("SpreadOperator")
    @Throws(InterruptedException::class, ZipException::class)
    override fun extractCategoryData(categoryInfo: CategoryInfo) {
        val dirName = BackupPaths.categoryPrefix(categoryInfo.category)
        Timber.d("[Backup restore protocol] Extract category: $dirName data ...")

        val cat = categoryInfo.category
        zipFile?.apply {
            // The header list is fetched once per call and reused for every item lookup.
            val fileHeaders = BackupPaths.fileHeaders(zipFile!!, cat)
            // Selections that share an item id are extracted and counted once, using the first
            // one. Three selections, two of them with id 5, give two extractions and two progress
            // reports.
            categoryInfo.itemsInfoSelection
                .groupBy { it.itemInfo.item.id }
                .forEach { entry ->
                    Thread.sleep(10)
                    val itemInfoSelection = entry.value.first()
                    val path = itemInfoSelection.itemInfo.item.path
                    // Category data goes to the storage root, while details, events and contact
                    // photos go to the cache directory.
                    val dirPath = storageManager.getRootDirectory().path

                    // The stored item path must exactly equal the header name with its prefix
                    // removed, including any leading separator.
                    val fileHeader = fileHeaders.find { (it as FileHeader).fileName.replaceFirst(dirName, "") == path }
                    fileHeader?.let {
                        val header = it as FileHeader
                        header.fileName = header.fileName.replaceFirst(dirName, "")
                        if (isInsideDirectory(dirPath, header.fileName)) {
                            extractFile(header, dirPath)
                        }
                    }
                    // Progress is reported whether or not a header matched or the inside-directory
                    // check passed.
                    advanceProgress(itemInfoSelection.itemInfo.sizeBytes, cat)
                }
        }
    }

    override fun finish() {
        Timber.d("[Backup restore protocol Done restoring backup data.")
        // The flag is set before the media resumes and before the listener is told.
        restoreCompleted = true

        mediaPlayerManager.resume()
        progressNotifier.onBackupFinished()
    }

    override fun onNoBackupFound() {
        Timber.d("[Backup restore protocol] No backup file found for restoring.")
        // The only effect is a timeout callback to the listener.
        progressNotifier.onTimeout()
    }

    @Throws(InterruptedException::class, ZipException::class)
    override fun extractContacts(categoryInfo: CategoryInfo) {
        val dirName = BackupPaths.categoryPrefix(Category.CONTACTS)
        Timber.d("[Backup restore protocol] Extract category: $dirName data ...")

        zipFile?.apply {
            val fileHeaders = BackupPaths.fileHeaders(zipFile!!, Category.CONTACTS)
            // Unlike the other data methods, this one does not group by id, so duplicate ids are
            // extracted and counted twice.
            categoryInfo.itemsInfoSelection
                .forEach { itemInfoSelection ->
                    Thread.sleep(10)
                    val contactBackupId = itemInfoSelection.itemInfo.item.id
                    // For contact id 7, the entry searched is "/contact_7_photo".
                    val path = "contact_%s_photo".format(contactBackupId)

                    val fileHeader = fileHeaders.find { (it as FileHeader).fileName.replaceFirst(dirName, "") == "/$path" }
                    fileHeader?.let {
                        val header = it as FileHeader
                        header.fileName = header.fileName.replaceFirst(dirName, "")
                        if (isInsideDirectory(context.cacheDir.path, header.fileName)) {
                            extractFile(header, context.cacheDir.path)
                        }
                    }
                    advanceProgress(itemInfoSelection.itemInfo.sizeBytes, Category.CONTACTS)
                }
        }
    }

    override fun cancel() {
        Timber.d("[Backup restore protocol] Cancel restoring backup data.")
        // This only notifies the listener. Running tasks are cancelled through interrupt.
        progressNotifier.onRetry()
    }

    @Throws(InterruptedException::class, ZipException::class)
    override fun extractSettings(categoryInfo: CategoryInfo) {
        val dirName = BackupPaths.categoryPrefix(Category.SETTINGS)
        Timber.d("[Backup restore protocol] Extract category: $dirName data ...")

        zipFile?.apply {
            val fileHeaders = BackupPaths.fileHeaders(zipFile!!, Category.SETTINGS)
            categoryInfo.itemsInfoSelection
                .groupBy { it.itemInfo.item.id }
                .forEach { entry ->
                    Thread.sleep(10)
                    val itemInfoSelection = entry.value.first()
                    val dirPath = storageManager.getRootDirectory().path
                    val path = itemInfoSelection.itemInfo.item.path

                    // substringAfter drops everything up to and including the first occurrence of
                    // the prefix, and gives "" when the prefix is absent, so a header without the
                    // prefix matches only an empty path.
                    val fileHeader = fileHeaders.find { path == (it as FileHeader).fileName.substringAfter(dirName, "") }
                    fileHeader?.let {
                        val header = it as FileHeader
                        header.fileName = header.fileName.replaceFirst(dirName, "")
                        if (isInsideDirectory(dirPath, header.fileName)) {
                            extractFile(header, dirPath)
                        }
                    }
                    advanceProgress(itemInfoSelection.itemInfo.sizeBytes, Category.SETTINGS)
                }
        }
    }

    override fun onUsbDisconnected() {
        Timber.d("[Backup restore protocol] USB disconnected")
        // Reports an abort to the listener. The USB state itself is read from the task manager in
        // isUsbDisconnected.
        progressNotifier.onAbort()
    }

    override fun onNoUsbConnection() {
        BackupUtils.runSafely {
            // Only the task manager is told. The restore tasks stay registered there until they
            // react.
            taskManager.signalNoUsbConnection(TaskType.RESTORE)
        }
    }

    /**
     * Both this and isCancelled read the live state of the task manager, so signals sent through
     * it show up here.
     */
    override fun isUsbDisconnected() = taskManager.isUsbDisconnected

    override fun isCancelled() = taskManager.isCancelled

    override fun reset() {
        Timber.d("[Backup restore protocol] Reset backup restore protocol")
        restoreCompleted = false
        // The archive reference is kept. Only closeBackup drops it.
        taskManager.resetManager()
    }

    override fun closeBackup() {
        Timber.d("[Backup restore protocol] Close restoring backup data.")
        BackupUtils.runSafely {
            // After this, every extract method does nothing until openBackup runs again.
            zipFile = null
        }
    }

    override fun shutdown2() {
        BackupUtils.runSafely {
            // The task manager is shut down without touching the archive or the listener.
            taskManager.shutdown()
        }
    }
}
