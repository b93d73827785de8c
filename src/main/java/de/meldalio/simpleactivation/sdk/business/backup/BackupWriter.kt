/*
 * Writes a backup as a zip archive and reports its progress per category. open creates an
 * unconfirmed file in the backups directory, wraps it in a zip stream whose deflate parameters the
 * encrypter then configures, and registers the file as pending with the file cleaner. The backup
 * methods persist record data through the persister facade, stream file contents into zip entries
 * under category prefixes, and send byte counts and completion to the listener. The stream,
 * parameters, file and name are shared state: open sets them, the entry writers use them,
 * confirmBackup renames the file, and close clears them. Cancellation, USB state and shutdown go
 * to the task manager.
 */
package de.meldalio.simpleactivation.sdk.business.backup

import android.content.Context
import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer
import de.meldalio.simpleactivation.sdk.business.transfer.SourceExhaustedException
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.FileInfo
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import java.io.File
import java.io.FileInputStream
import net.lingala.zip4j.io.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import okio.BufferedSink
import okio.Okio
import timber.log.Timber

internal class BackupWriter(
    private val context: Context,
    private val taskManager: TaskManager2,
    private val mediaPlayerManager: Pausable,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener,
    private val sizeProvider: SizeProvider,
    private val dataPersister: PersisterFacade,
    private val fileCleaner: FileCleaner,
    private val backupEncrypter: ZipParamsConfigurer,
    private val mediaScanner: UriCallback
) :
    CreateBackupProtocol {
    /**
     * Set to true by finish and back to false by reset.
     */
    private var finished: Boolean = false
    /**
     * Created in open and released by close. While it is null, each entry writer skips the archive
     * output but still logs and reports progress.
     */
    private var zipStream: ZipOutputStream? = null
    /**
     * One parameter object is shared by all entries. Each writer except backupInfoFile sets the
     * root folder before putNextEntry, so backupInfoFile writes under whatever folder was set
     * last.
     */
    private var zipParameters: ZipParameters? = null
    /**
     * Holds the unconfirmed file from open until confirmBackup switches it to the renamed target.
     * close sets it back to null.
     */
    private var backupFile: File? = null
    /**
     * The final name passed to open. confirmBackup renames the unconfirmed file to this name.
     */
    private var backupName: String = ""

    /**
     * Deflate at the normal level. open then passes these parameters to backupEncrypter.configure,
     * which may add further settings.
     */
    private fun createZipParameters(): ZipParameters {
        return ZipParameters().apply {
            compressionMethod = Zip4jConstants.COMP_DEFLATE
            compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL
        }
    }

    /**
     * Hands the cleaner the current file's name and its path relative to the storage root. It is
     * called after open and again after confirmBackup, so the cleaner tracks whichever file
     * backupFile names. It does nothing while backupFile is null.
     */
    private fun registerFileInfo() {
        // Register the file as pending with the file cleaner
        backupFile?.let {
            val fileName = it.name
            val path = it.absolutePath
            val relativePath =
                FileUtils.helper.getRelativePath(path, storageManager.getRootDirectory(), true)
            val fileInfo = FileInfo(fileName, relativePath)
            fileCleaner.setPendingFile(fileInfo)
        }
    }

    fun getTaskManager(): TaskManager2 {
        return taskManager
    }

    fun getStorageManager(): FileRepository {
        return storageManager
    }

    /**
     * Any exception from initialising tasks or pausing media is sent to the listener as a warning
     * and is not rethrown.
     */
    override fun start() {
        try {
            taskManager.init()
            mediaPlayerManager.pause()
        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onWarning(e)
        }
    }

    /**
     * The reported byte count is sizeProvider's figure for the calendar category, not the measured
     * size of this record.
     */
    override fun backupCalendar(calendar: Calendar) {
        Timber.d("[Backup create protocol] Backing up calendar data...")
        Thread.sleep(10)
        dataPersister.addCalendar(calendar)
        progressNotifier.onCategoryBytes(sizeProvider.calendarSize(), Category.CALENDAR)
        Timber.d("[Backup create protocol] Calendar backed up.")
        progressNotifier.onCategoryCompleted(Category.CALENDAR)
    }

    /**
     * Bytes are counted under CALENDAR, but completion for that category is reported only by
     * backupCalendar.
     */
    override fun backupCalendarEvent(calendarEvent: CalendarEvent) {
        Timber.d("[Backup create protocol] Backing up calendar event data...")
        Thread.sleep(10)
        dataPersister.addCalendarEvent(calendarEvent)
        progressNotifier.onCategoryBytes(sizeProvider.calendarEventSize(), Category.CALENDAR)
        Timber.d("[Backup create protocol] Calendar event backed up.")
    }

    override fun backupCall(call: Call) {
        Timber.d("[Backup create protocol] Backing up call data...")
        Thread.sleep(10)
        dataPersister.addCall(call)
        progressNotifier.onCategoryBytes(sizeProvider.callLogSize(), Category.CALL_LOG)
        Timber.d("[Backup create protocol] Call backed up.")
        progressNotifier.onCategoryCompleted(Category.CALL_LOG)
    }

    /**
     * Streams one file into the archive under the category prefix plus path. The count starts at
     * file.length() and drops by each read, so a file of 2.5 MiB is read as 1 MiB, 1 MiB and 0.5
     * MiB, which brings the count to 0. The input stream is closed in finally, even when writing
     * fails.
     */
    override fun backupFileEntry(
        category: Category,
        file: File,
        path: String
    ) {

        // The root folder must be set before putNextEntry, because the entry takes its folder from
        // these parameters.
        zipParameters?.setRootFolderInZip(BackupPaths.categoryPrefix(category) + path)

        val fileName = file.name

        var inStream: FileInputStream? = null

        try {
            zipStream?.let {
                Timber.d("[Backup create protocol] Backing up file $fileName...")
                it.putNextEntry(file, zipParameters)

                var remaining = file.length()
                inStream = FileInputStream(file)

                // 1048576 bytes is 1 MiB, the largest amount copied per read.
                val buffer = ByteArray(1048576)
                Timber.d("[Backup create protocol] Outcoming data length: $remaining")

                while (remaining > 0) {
                    val nrReadBytes = inStream!!.read(buffer)
                    // A return of -1 while bytes are still expected means the file ended before
                    // its recorded length.
                    if (nrReadBytes > -1) {
                        it.write(buffer, 0, nrReadBytes)

                        val processedBytes = (nrReadBytes).toLong()
                        // Progress and completion are reported only when
                        // BackupPaths.isCategoryFile returns false for this file.
                        if (!BackupPaths.isCategoryFile(file, category))
                            progressNotifier.onCategoryBytes(processedBytes, category)

                        remaining -= processedBytes
                        Timber.d("[Backup create protocol] Remaining bytes: $remaining")
                    } else {
                        throw SourceExhaustedException()
                    }
                }

                it.closeEntry()
                it.flush()
            }
            Timber.d("[Backup create protocol] File $fileName backed up")
            // The same isCategoryFile check gates completion as well as the byte reports, so
            // completion is reported in the same cases as progress.
            if (!BackupPaths.isCategoryFile(file, category))
                progressNotifier.onCategoryCompleted(category)
        } finally {
            inStream?.close()
        }
    }

    /**
     * Record data is always persisted and reported. The photo entry is added only when the contact
     * has a photo and a file is given.
     */
    override fun backupContact(
        contact: Contact,
        file: File?
    ) {
        Timber.d("[Backup create protocol] Backing up contact data...")
        dataPersister.addContact(contact)
        zipParameters?.setRootFolderInZip(BackupPaths.categoryPrefix(Category.CONTACTS))
        progressNotifier.onCategoryBytes(sizeProvider.contactsSize(), Category.CONTACTS)

        if (contact.hasPhoto && file != null) {
            Timber.d("[Backup create protocol] Backing up contact photo...")

            zipStream?.let {
                it.putNextEntry(file, zipParameters)

                val length = file.length()
                // The whole photo is read into memory and written in one call. Its length is
                // narrowed to Int for the write.
                val data = file.readBytes()

                it.write(data, 0, length.toInt())
                progressNotifier.onCategoryBytes(length, Category.CONTACTS)

                it.closeEntry()
                it.flush()
            }
        }
        Timber.d("[Backup create protocol] Contact backed up.")
        // Completion is reported whether or not a photo was written.
        progressNotifier.onCategoryCompleted(Category.CONTACTS)
    }

    /**
     * The settings size is always reported. The media file is copied only for media settings that
     * come with a file, and completion is reported only on that path.
     */
    override fun backupSettingsItem(
        settingsItem: SettingsItem,
        file: File?,
        path: String
    ) {

        Timber.d("[Backup create protocol] Backing up settings item data...")
        zipParameters?.setRootFolderInZip(BackupPaths.categoryPrefix(Category.SETTINGS) + path)

        dataPersister.addSettingsItem(settingsItem)
        var inStream: FileInputStream? = null
        progressNotifier.onCategoryBytes(sizeProvider.settingsSize(), Category.SETTINGS)

        if (settingsItem.isMediaSetting && file != null) {
            try {
                zipStream?.let {
                    Timber.d("[Backup create protocol] Backing up settings item media file")
                    it.putNextEntry(file, zipParameters)

                    var remaining = file.length()
                    inStream = FileInputStream(file)

                    val buffer = ByteArray(1048576)
                    Timber.d("[Backup create protocol] Outcoming data length: $remaining")

                    // The loop runs until the expected byte count reaches 0 or the input ends.
                    processLoop@ while (true) {
                        if (remaining > 0) {
                            val nrReadBytes = inStream!!.read(buffer)
                            if (nrReadBytes > -1) {
                                it.write(buffer, 0, nrReadBytes)

                                val processedBytes = nrReadBytes.toLong()
                                progressNotifier.onCategoryBytes(
                                    processedBytes,
                                    Category.SETTINGS
                                )

                                remaining -= processedBytes
                                Timber.d("[Backup create protocol] Remaining bytes : $remaining")
                            } else {
                                // If the file ends before its recorded length, backup tasks are
                                // cancelled instead of throwing. The entry is still closed and
                                // completion is still reported.
                                taskManager.cancelTasks(TaskType.BACKUP)
                                break@processLoop
                            }
                        } else {
                            break@processLoop
                        }
                    }

                    it.closeEntry()
                    it.flush()
                }

                Timber.d("[Backup create protocol] Settings item backed up")
                progressNotifier.onCategoryCompleted(Category.SETTINGS)
            } finally {
                inStream?.close()
            }
        }

    }

    override fun backupSms(sms: Sms) {
        Timber.d("[Backup create protocol] Backing up sms data...")
        Thread.sleep(10)
        dataPersister.addSms(sms)
        progressNotifier.onCategoryBytes(sizeProvider.smsSize(), Category.SMS)
        Timber.d("[Backup create protocol] Sms backed up.")

        progressNotifier.onCategoryCompleted(Category.SMS)
    }

    /**
     * Copies the info file with the same chunked loop but sends no progress or completion events.
     * A short file throws SourceExhaustedException.
     */
    override fun backupInfoFile(file: File) {
        var inStream: FileInputStream? = null
        try {
            zipStream?.let {
                Timber.d("[Backup create protocol] Backing up info data file...")
                it.putNextEntry(file, zipParameters)

                var remaining = file.length()
                inStream = FileInputStream(file)

                val buffer = ByteArray(1048576)
                Timber.d("[Backup create protocol] Outcoming data length: $remaining")

                while (remaining > 0) {
                    val nrReadBytes = inStream!!.read(buffer)
                    if (nrReadBytes > -1) {
                        it.write(buffer, 0, nrReadBytes)

                        val processedBytes = (nrReadBytes).toLong()

                        remaining -= processedBytes
                        Timber.d("[Backup create protocol] Remaining bytes: $remaining")
                    } else {
                        throw SourceExhaustedException()
                    }
                }

                it.closeEntry()
                it.flush()
            }
            Timber.d("[Backup create protocol] Info data file backed up")
        } finally {
            inStream?.close()
        }
    }

    /**
     * The archive is always written to a fixed temporary name first; confirmBackup later renames
     * it. Failures are reported as warnings. The finally block registers the file even if opening
     * the stream failed, provided backupFile was already assigned.
     */
    override fun open(fileName: String) {
        try {
            backupName = fileName
            backupFile =
                storageManager.getFileInDirectory("backup_file.unconfirmed", "SA_Backups")

            val brOut: BufferedSink = Okio.buffer(Okio.sink(backupFile))
            brOut.let {
                zipStream = ZipOutputStream(it.outputStream())
                zipParameters = createZipParameters()
                // The encrypter configures the shared parameters after they are created and before
                // any entry is written.
                backupEncrypter.configure(zipParameters)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onWarning(e)
        } finally {
            registerFileInfo()
        }
    }

    /**
     * Returns true if any entry in the backups directory has a name starting with PART_ or END_.
     */
    override fun hasPartFiles(): Boolean {
        val archiveFileVolumes = storageManager.getFile("SA_Backups").listFiles()
        for (volume: File in archiveFileVolumes) {
            val partNameCandidate = volume.name
            if (partNameCandidate.startsWith("PART_") || partNameCandidate.startsWith("END_")) {
                return true
            }
        }
        return false
    }

    override fun getBackupSize(): Long {
        // Returns 0 before open or after close, when there is no file.
        return backupFile?.length() ?: 0
    }

    override fun interrupt() {
        Timber.d("[Backup create protocol] Interrupt...")
        // runSafely wraps the cancel call; any error it catches does not reach the caller.
        BackupUtils.runSafely {
            getTaskManager().cancelTasks(TaskType.BACKUP)
        }
    }

    /**
     * Steps run in this order: mark finished, resume media, release the cleaner, notify the media
     * scanner, then tell the listener. The listener gets a null Uri when there is no file.
     */
    override fun finish() {
        Timber.d("[Backup create protocol Done backing up data.")
        finished = true
        mediaPlayerManager.resume()
        fileCleaner.release()

        notifyMediaScanner()
        progressNotifier.onBackupFinished(backupFile?.let { Uri.fromFile(it) })
    }

    override fun notifyMediaScanner() {
        // Passes the backup file's Uri to the scanner callback only when a file is set.
        backupFile?.let {
            Uri.fromFile(it)?.let {
                mediaScanner.onUri(it)
            }
        }
    }

    /**
     * Reports to the listener through onRetry.
     */
    override fun notifyDone() {
        Timber.d("[Backup create protocol] Done backing up data.")
        progressNotifier.onRetry()
    }

    override fun onUsbDisconnected() {
        Timber.d("[Backup create protocol] USB disconnected")
        progressNotifier.onAbort()
    }

    override fun signalNoUsbConnection3() {
        BackupUtils.runSafely {
            getTaskManager().signalNoUsbConnection(TaskType.BACKUP)
        }
    }

    override fun isUsbDisconnected(): Boolean {
        return taskManager.isUsbDisconnected
    }

    override fun isCancelled(): Boolean {
        return taskManager.isCancelled
    }

    /**
     * Runs only if the unconfirmed file exists. backupFile is then switched to the target path,
     * and the target is registered with the cleaner again.
     */
    override fun confirmBackup() {
        BackupUtils.runSafely {
            if (backupFile?.exists() ?: false) {
                val targetFile =
                    storageManager.getFileInDirectory(backupName, "SA_Backups")
                backupFile?.let {
                    it.renameTo(targetFile)
                }
                backupFile = targetFile
                registerFileInfo()
            }
        }
    }

    /**
     * Clears the finished flag and resets the task manager. The archive state that close clears is
     * left as it is.
     */
    override fun reset() {
        Timber.d("[Backup create protocol] Reset backup create protocol")
        finished = false
        taskManager.resetManager()
    }

    /**
     * Passes three steps in order to BackupUtils.runAllOnMainThread: finish the archive, which
     * writes zip4j's central directory, close the stream, then clear all state so a later open
     * starts fresh.
     */
    override fun close() {
        Timber.d("[Backup create protocol] Close backing up data.")
        BackupUtils.runAllOnMainThread(
            {
                zipStream?.finish()
            },
            {
                zipStream?.close()
            },
            {
                zipStream = null
                zipParameters = null
                backupFile = null
                backupName = ""
            })
    }

    override fun shutdown3() {
        BackupUtils.runSafely {
            getTaskManager().shutdown()
        }
    }
}
