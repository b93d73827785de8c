/*
 * Implements ProtocolController by routing each call to the create-backup protocol, the
 * restore-backup protocol, the persister facade, the task manager or file operations on the
 * "SA_Backups" directory. On the backup side, an ItemSelection's URI is parsed, resolved through
 * the matching provider and handed to a createBackupProtocol.backup* method. On the restore side,
 * receiveCategories picks an extraction path by category. Several methods read the backup mode
 * from preferences to choose a protocol, and some accept only desktop modes. Files that need
 * follow-up handling are handed to FileCleaner through registerBackupFile.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.backup.BackupException
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.FileInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import timber.log.Timber
import java.io.File

/**
 * Holds no mutable state of its own, so every result depends on the injected collaborators, mainly
 * the backup mode and sync flag in preferences and the current listing of SA_Backups.
 */
class BackupController(
    private val createBackupProtocol: CreateBackupProtocol,
    private val restoreBackupProtocol: RestoreBackupProtocol,
    private val taskManager: TaskManager2,
    private val storageManager: FileRepository,
    private val dataPersister: PersisterFacade,
    private val contactProvider: BackupContactProvider,
    private val calendarProvider: BackupCalendarProvider,
    private val calendarEventProvider: CalendarEventProvider,
    private val callLogProvider: BackupCallProvider,
    private val smsProvider: SmsProvider,
    private val settingsProvider: SettingsItemProvider,
    private val mediaScanner: UriCallback,
    private val fileCleaner: FileCleaner,
    private val preferences: AppSettings,
) : ProtocolController {

    /**
     * Clears only the persisted SMS data. unregisterReceiver, startWifi, scanPackages,
     * watchPackages and clearCache all call it.
     */
    private fun flushDataPersister() {
        dataPersister.clearSms()
    }

    /**
     * Scans the SA_Backups listing and answers whether BackupUtils finds a secondary hash file
     * there; isPaused relies on it.
     */
    private fun hasBackupFiles(): Boolean {
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        return BackupUtils.containsSecondaryHashFile(fileList)
    }

    /**
     * Contacts without a photo yield null. Otherwise the provider's vCard file wins, and the photo
     * file is fetched only when the vCard lookup returns null.
     */
    private fun getContactPhotoFile(contact: Contact): File? {
        return if (!contact.hasPhoto) null else
            contactProvider.getVCardFile(contact.id) ?: contactProvider.getPhotoFile(contact.id)
    }

    /**
     * Loads the calendar's events with the flag set to true and hands them to the protocol one by
     * one, so an empty event list backs up nothing.
     */
    private fun backupCalendarEvents(calendar: Calendar) {
        val calendarEvents = calendarEventProvider.loadEvents(calendar.id, true)
        for (calendarEvent in calendarEvents) {
            createBackupProtocol.backupCalendarEvent(calendarEvent)
        }
    }

    /**
     * Only resolves "integrity.check" inside the given directory and reports its URI to the media
     * scanner callback; nothing is written to the file here.
     */
    private fun writeIntegrityCheck(file: File) {
        val integrityTag = storageManager.getChildFile(file, "integrity.check")
        mediaScanner.onUri(BackupUtils.toUri(integrityTag))
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error, which makes this a no-op.
     * Pending, primary-hash and secondary-hash files are collected first and then deleted.
     */
    private fun removeUnconfirmedFiles(file: File) {
        val fileList = file.listFiles()
        if (fileList != null) {
            val deletionList = ArrayList<File>()
            for (currentFile in fileList) {
                Timber.d("Found backup file: ${currentFile.name}")
                if (BackupUtils.isPendingBackupFile(currentFile) || BackupUtils.isPrimaryHashFile(currentFile) || BackupUtils.isSecondaryHashFile(
                        currentFile)) {
                    deletionList.add(currentFile)
                }
            }
            for (currentFile in deletionList) {
                Timber.d("Remove unconfirmed file: ${currentFile.name}")
                // Each deletion runs inside BackupUtils.runSafely, one file at a time.
                BackupUtils.runSafely {
                    currentFile.delete()
                }
            }
        }
    }

    /**
     * Builds a FileInfo from the file name and its path relative to the storage root, then hands
     * it to the FileCleaner as the pending file. disconnect, onTransferComplete and getBackupFile
     * use this to mark files.
     */
    private fun registerBackupFile(file: File) {
        val pendingFile = FileInfo(
            file.name,
            FileUtils.helper.getRelativePath(file.absolutePath, storageManager.getRootDirectory())
        )
        fileCleaner.setPendingFile(pendingFile)
    }

    /**
     * Only selections that carry a subcategory are extracted as calendar events; others are just
     * logged.
     */
    private fun restoreCalendarItem(itemSelection: ItemSelection) {
        if (itemSelection.hasSubcategory()) {
            restoreBackupProtocol.extractCalendarEvent(itemSelection)
        } else {
            Timber.d("Calendar " + itemSelection.itemInfo.item.text + " has no events")
        }
    }

    override fun init() {
        taskManager.init()
    }

    override fun executeWithCallback(processType: TaskType, process: () -> Unit) {
        // Wraps the lambda together with its task type so the task manager can run it.
        taskManager.startTask(TaskRunnable(process, processType))
    }

    override fun onFinished(operation: () -> Unit) {
        taskManager.markFailed(operation)
    }

    override fun showNotification() {
        createBackupProtocol.interrupt()
    }

    override fun cancelNotification() {
        restoreBackupProtocol.interrupt()
    }

    /**
     * Valid only in the two desktop modes: sync is disabled before the matching protocol is told
     * there is no USB connection. Any other mode throws IllegalStateException, so callers must
     * check the mode first.
     */
    override fun registerReceiver() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_DESKTOP -> {
                setEnabled(false)
                createBackupProtocol.signalNoUsbConnection3()
            }

            BackupMode.RESTORE_DESKTOP -> {
                setEnabled(false)
                restoreBackupProtocol.onNoUsbConnection()
            }

            else -> throw IllegalStateException("No desktop connection check needed")
        }
    }

    override fun unregisterReceiver() {
        createBackupProtocol.finish()
        flushDataPersister()
    }

    override fun createBackup() {
        dataPersister.persistAll()
    }

    override fun restoreBackup() {
        // Calendars are persisted before restoreAll runs.
        dataPersister.persistCalendars()
        dataPersister.restoreAll()
    }

    /**
     * Adds one CALENDAR file entry per stored calendar, using the page path for its id and an
     * empty relative path. With no stored calendars nothing is recorded.
     */
    override fun deleteBackup() {
        val calendars = dataPersister.getCalendars()
        for (calendar in calendars) {
            createBackupProtocol.backupFileEntry(
                Category.CALENDAR, storageManager.getPagePath(calendar.id), ""
            )
        }
    }

    override fun setEnabled(isEnabled: Boolean) {
        preferences.setSyncEnabled(isEnabled)
    }

    /**
     * True as soon as any file in SA_Backups is a pending backup file, a primary hash file or a
     * desktop backup file.
     */
    override fun isFinished(): Boolean {
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        return fileList.any {
            BackupUtils.isPendingBackupFile(it) || BackupUtils.isPrimaryHashFile(it) || BackupUtils.isDesktopBackupFile(it)
        }
    }

    /**
     * Narrower than isFinished: only a desktop backup file counts.
     */
    override fun isConnected(): Boolean {
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        return fileList.any { BackupUtils.isDesktopBackupFile(it) }
    }

    override fun isPaused(): Boolean {
        // The setup-complete flag is checked first, so the directory is scanned only when it is
        // false.
        return preferences.isSetupComplete || hasBackupFiles()
    }

    /**
     * A primary hash file takes precedence. It is registered and BackupException is thrown, so a
     * pending file is never looked at in that case. With neither present, nothing happens.
     */
    override fun disconnect() {
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        if (BackupUtils.containsPrimaryHashFile(fileList)) {
            val testFile = BackupUtils.findPrimaryHashFile(fileList)
            registerBackupFile(testFile)
            throw BackupException()
        }
        if (BackupUtils.containsPendingBackupFile(fileList)) {
            val fileToBackup = BackupUtils.findPendingBackupFile(fileList)
            registerBackupFile(fileToBackup)
        }
    }

    override fun resume() {
        restoreBackupProtocol.start()
    }

    override fun pause() {
        createBackupProtocol.start()
    }

    /**
     * Create modes shut down the create protocol and restore modes the restore protocol. Any other
     * mode shuts down the task manager.
     */
    override fun markComplete() {
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_DESKTOP, BackupMode.CREATE_SMART_PHONE -> createBackupProtocol.shutdown3()
            BackupMode.RESTORE_DESKTOP, BackupMode.RESTORE_SMART_PHONE -> restoreBackupProtocol.shutdown2()
            else -> taskManager.shutdown()
        }
    }

    /**
     * Re-enables sync, then deletes only files that BackupUtils classifies as known hash files.
     * Every other file in SA_Backups stays.
     */
    override fun pauseTransfer() {
        setEnabled(true)
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        val deletionList = ArrayList<File>()
        for (currentFile in fileList) {
            if (BackupUtils.isKnownHashFile(currentFile)) {
                deletionList.add(currentFile)
            }
        }
        for (currentFile in deletionList) {
            BackupUtils.runSafely {
                currentFile.delete()
            }
        }
    }

    override fun resetState() {
        createBackupProtocol.notifyMediaScanner()
    }

    /**
     * Resolves the fixed-name .sha child of SA_Backups, reports the file and then the directory to
     * the media scanner, and finally registers the file as pending.
     */
    override fun onTransferComplete() {
        val backupFile = storageManager.getFile("SA_Backups")
        val hash =
            storageManager.getChildFile(backupFile, "b8676fae-b362-40b8-bf4a-c9828a4f82b3.sha")
        mediaScanner.onUri(BackupUtils.toUri(hash))
        mediaScanner.onUri(BackupUtils.toUri(backupFile))
        registerBackupFile(hash)
    }

    override fun cancelTransfer() {
        // The restore protocol is finished before the file cleaner is released.
        restoreBackupProtocol.finish()
        fileCleaner.release()
    }

    override fun isTransferring(): Boolean {
        return when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_DESKTOP -> createBackupProtocol.isUsbDisconnected()
            BackupMode.RESTORE_DESKTOP -> restoreBackupProtocol.isUsbDisconnected()
            else -> throw IllegalStateException("Forbidden usb check")
        }
    }

    /**
     * Asks the protocol for the computed backup size and returns whether storage reports room for
     * it. For example, a 500 MB backup on a device with 300 MB free returns whatever hasSpaceFor
     * yields for 500 MB.
     */
    override fun isCancelled(): Boolean {
        val requiredSpace = createBackupProtocol.getBackupSize()
        return storageManager.hasSpaceFor(requiredSpace)
    }

    override fun setTargetPath(fileName: String) {
        createBackupProtocol.open(fileName)
    }

    /**
     * The SMS data is flushed before the mode check, so even a call that ends in
     * IllegalStateException has already cleared it.
     */
    override fun startWifi() {
        flushDataPersister()
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_DESKTOP -> {
                createBackupProtocol.onUsbDisconnected()
            }

            BackupMode.RESTORE_DESKTOP -> {
                restoreBackupProtocol.onUsbDisconnected()
            }

            else -> throw IllegalStateException("Illegal backup mode for this flow")
        }
    }

    override fun scanPackages() {
        restoreBackupProtocol.cancel()
        flushDataPersister()
    }

    override fun watchPackages() {
        restoreBackupProtocol.onNoBackupFound()
        flushDataPersister()
    }

    override fun isActive(): Boolean {
        return restoreBackupProtocol.isCancelled()
    }

    override fun isRunning(): Boolean {
        return createBackupProtocol.hasPartFiles()
    }

    override fun isWifiEnabled(): Boolean {
        return createBackupProtocol.isCancelled()
    }

    /**
     * Uses hasSpaceFor, the same check as isCancelled, while hasEnoughSpace below uses
     * fitsInStorage instead.
     */
    override fun checkFreeSpace(size: Long): Boolean {
        return storageManager.hasSpaceFor(size)
    }

    override fun hasEnoughSpace(size: Long): Boolean {
        return storageManager.fitsInStorage(size)
    }

    override fun startReceiving() {
        dataPersister.clearCalendars()
    }

    /**
     * settingsData must not be empty, since index 0 is read and an empty list throws
     * IndexOutOfBoundsException. Group types come from every selection, but only the first item is
     * converted.
     */
    override fun restoreItems(settingsData: List<ItemSelection>) {
        val selectedAccounts = settingsData.map { it.itemInfo.item.groupType }
        val item = settingsData[0].itemInfo.item
        val settingsItem = settingsProvider.toSettingsItem(item, selectedAccounts)

        var file: File? = null
        var path = ""
        // Only media settings carry a file. A URI without a path leaves file null, and file!! then
        // throws NullPointerException. Non-media settings pass a null file and an empty path.
        if (settingsItem.isMediaSetting) {
            val selectedUri = Uri.parse(item.uri)
            file = selectedUri.path?.let {
                File(it)
            }
            path = FileUtils.helper.getRelativePath(
                file!!.absolutePath, storageManager.getRootDirectory()
            )
        }

        createBackupProtocol.backupSettingsItem(settingsItem, file, path)
    }

    override fun finishBackup() {
        dataPersister.clearCallLog()
    }

    /**
     * Apps, images, videos, music and documents go only to extractCategoryData. Contacts, settings
     * and calendars get extractCategoryDetails followed by their specific extraction, and any
     * other category gets only the details.
     */
    override fun receiveCategories(categories: List<CategoryInfo>) {
        for (currentCategory in categories) {
            val categoryType = currentCategory.category
            if (categoryType == Category.APPS || categoryType == Category.IMAGES || categoryType == Category.VIDEOS || categoryType == Category.MUSIC || categoryType == Category.DOCUMENTS) {
                restoreBackupProtocol.extractCategoryData(currentCategory)
            } else if (categoryType == Category.CONTACTS) {
                restoreBackupProtocol.extractCategoryDetails(currentCategory)
                restoreBackupProtocol.extractContacts(currentCategory)
            } else if (categoryType == Category.SETTINGS) {
                restoreBackupProtocol.extractCategoryDetails(currentCategory)
                restoreBackupProtocol.extractSettings(currentCategory)
            } else if (categoryType == Category.CALENDAR) {
                restoreBackupProtocol.extractCategoryDetails(currentCategory)
                // Each calendar selection is handled separately, so calendars without a
                // subcategory are skipped with a log line.
                for (calendarItem in currentCategory.itemsInfoSelection) {
                    restoreCalendarItem(calendarItem)
                }
            } else {
                restoreBackupProtocol.extractCategoryDetails(currentCategory)
            }
            // Blocks the calling thread for 500 ms after every category. Four categories therefore
            // add at least 2 s to the call.
            Thread.sleep(500)
        }
    }

    /**
     * The call is looked up by its URI, and a null result is skipped silently.
     */
    override fun receiveItem(callItem: ItemSelection) {
        val uri = Uri.parse(callItem.itemInfo.item.uri)
        val call = callLogProvider.getCall(uri)
        if (call != null) {
            createBackupProtocol.backupCall(call)
        }
    }

    /**
     * Same pattern as receiveItem but for SMS: a message the provider cannot find is not backed
     * up.
     */
    override fun restoreItem(smsItem: ItemSelection) {
        val uri = Uri.parse(smsItem.itemInfo.item.uri)
        val sms = smsProvider.getSms(uri)
        if (sms != null) {
            createBackupProtocol.backupSms(sms)
        }
    }

    override fun finishRestore() {
        dataPersister.persistContacts()
    }

    override fun importFromUri(backupUri: Uri) {
        restoreBackupProtocol.openBackup(backupUri)
    }

    override fun readBackupInfo() {
        dataPersister.persistSettings()
    }

    /**
     * The desktop backup file found in SA_Backups is registered with the file cleaner before it is
     * returned.
     */
    override fun getBackupFile(): File {
        val fileList = storageManager.getFile("SA_Backups").listFiles()
        val backupFile = BackupUtils.findDesktopBackupFile(fileList)
        registerBackupFile(backupFile)
        return backupFile
    }

    /**
     * The info data is stored in the persister first, then the INFO_DATA category directory is
     * backed up.
     */
    override fun writeInfo(infoData: InfoData) {
        dataPersister.addInfoData(infoData)
        createBackupProtocol.backupInfoFile(storageManager.getCategoryDirectory(Category.INFO_DATA))
    }

    override fun createBackupFolder() {
        dataPersister.clearCalendarEvents()
    }

    /**
     * Needs a URI with a path. Otherwise file!! throws NullPointerException before anything
     * reaches the protocol.
     */
    override fun backupItem(category: Category, mediaItem: ItemSelection) {
        val uri = Uri.parse(mediaItem.itemInfo.item.uri)
        val file = uri.path?.let {
            File(it)
        }
        val path = FileUtils.helper.getRelativePath(
            file!!.absolutePath, storageManager.getRootDirectory()
        )
        createBackupProtocol.backupFileEntry(category, file, path)
    }

    override fun backupCategory(category: Category, path: String) {
        // Backs up the whole category directory under the path the caller supplies.
        createBackupProtocol.backupFileEntry(category, storageManager.getCategoryDirectory(category), path)
    }

    override fun clearCache() {
        createBackupProtocol.notifyDone()
        flushDataPersister()
    }

    override fun prepareTransfer() {
        dataPersister.clearContacts()
    }

    /**
     * contactData must not be empty. Accounts are gathered from all selections, but only the first
     * URI is resolved.
     */
    override fun zipItems(contactData: List<ItemSelection>) {
        val selectedAccounts = contactData.map { it.itemInfo.item.groupType }
        val uri = Uri.parse(contactData[0].itemInfo.item.uri)

        val contact = contactProvider.getContact(uri)
        if (contact != null) {
            // The contact's accounts are replaced by the filtered list before the photo lookup and
            // backup, so unselected accounts never reach the protocol. A contact that cannot be
            // found is skipped.
            contact.accounts = contact.filterSelectedAccounts(selectedAccounts).toMutableList()
            val photoFile = getContactPhotoFile(contact)
            createBackupProtocol.backupContact(contact, photoFile)
        }
    }

    override fun closeStreams() {
        dataPersister.clearSettings()
    }

    /**
     * The events are backed up before the calendar itself, and only when the selection has a
     * subcategory.
     */
    override fun sendItem(calendarItem: ItemSelection) {
        val uri = Uri.parse(calendarItem.itemInfo.item.uri)
        val calendar = calendarProvider.getCalendar(uri)
        if (calendar != null) {
            if (calendarItem.subcategory != null) {
                backupCalendarEvents(calendar)
            }
            createBackupProtocol.backupCalendar(calendar)
        }
    }

    override fun prepareRestore() {
        dataPersister.persistCallLog()
    }

    /**
     * The integrity tag and the directory are reported first, then unconfirmed files are removed.
     * The directory is reported a second time so the scanner sees the state after the deletions.
     */
    override fun stop() {
        val backupFile = storageManager.getFile("SA_Backups")
        writeIntegrityCheck(backupFile)
        mediaScanner.onUri(BackupUtils.toUri(backupFile))
        removeUnconfirmedFiles(backupFile)
        mediaScanner.onUri(BackupUtils.toUri(backupFile))
    }

    override fun flushBuffers() {
        createBackupProtocol.confirmBackup()
    }

    override fun releaseLocks() {
        // The create protocol is closed before the restore protocol's backup.
        createBackupProtocol.close()
        restoreBackupProtocol.closeBackup()
    }
}
