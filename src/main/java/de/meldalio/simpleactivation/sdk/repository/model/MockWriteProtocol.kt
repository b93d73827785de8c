package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import timber.log.Timber
import java.io.File

/**
 * Mock write protocol that only simulates the transfer progress of the old device.
 *
 */
@Suppress("DEPRECATION")
internal class MockWriteProtocol(
    val progressNotifier: BackupListener,
    val sizeProvider: SizeProvider,
    val taskManager: TaskManager2,
    val mediaPlayerManager: Pausable
) : TransferWriter {

    override fun startHeartBeat() {
    }

    override fun stopHeartBeat() {
    }

    fun writeHeartBeat() {
    }

    var connected = false
    var initialized = false
    var finished = false
    /**
     * Simulated delays in milliseconds: SLEEP for each record, SLEEP_LONG for each file.
     */
    val SLEEP = 20L
    val SLEEP_LONG = 100L

    fun isInitialized() = initialized

    override fun isConnected() = connected

    fun isFinished() = finished

    override fun initiate(text: String?) {
        Timber.d("Initiate")
        // initiate returns at once and ignores text. isConnected and isInitialized stay false for
        // about 2.5 s, until this thread sets them and calls onBackupStarted.
        Thread {
            // Resets the task manager's futures and executor first, so a protocol reused after
            // close can submit tasks again.
            taskManager.init()
            mediaPlayerManager.pause()
            Thread.sleep(2500)
            connected = true
            initialized = true
            progressNotifier.onBackupStarted()
        }.start()
    }

    override fun close() {
        taskManager.shutdown()
    }

    /**
     * Resumes the media player that initiate paused.
     */
    override fun markDone() {
        Timber.d("Done")
        finished = true
        mediaPlayerManager.resume()
        progressNotifier.onSuspended()
    }

    override fun markCancelled() {
        Timber.d("Cancelled")
        progressNotifier.onFinished()
    }

    override fun resetProtocol() {
        // Clears only finished, while connected and initialized keep their values.
        finished = false
        taskManager.resetManager()
    }

    /**
     * Checks if the current transfer was cancelled.
     */
    override fun isCancelled() =
        taskManager.isCancelled

    override fun interrupt() {
        // Cancels both WRITE and READ tasks. If a task is cancelled with interruption, a pending
        // Thread.sleep in a write method throws InterruptedException.
        taskManager.cancelTasks(TaskType.WRITE, TaskType.READ)
    }


    /**
     * Protocol method for transfer of the calendar.
     *
     * @param calendar Calendar
     */
    @Throws(InterruptedException::class)
    override fun writeCalendar(
        calendar: Calendar,
    ) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.calendarSize(), Category.CALENDAR)
    }

    /**
     * Protocol method for transfer of the calendar event.
     *
     * @param calendarEvent CalendarEvent
     */
    @Throws(InterruptedException::class)
    override fun writeCalendarEvent(calendarEvent: CalendarEvent) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.calendarEventSize(), Category.CALENDAR_EVENT)
    }

    /**
     * Protocol method for transfer of the call.
     *
     * @param call Call
     */
    @Throws(InterruptedException::class)
    override fun writeCall(call: Call) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.callLogSize(), Category.CALL_LOG)
    }

    /**
     * Protocol method for transfer of the file.
     *
     * @param category Category
     * @param file File
     */
    @Throws(InterruptedException::class)
    override fun writeFile(category: Category, file: File) {
        Thread.sleep(SLEEP_LONG)
        // Progress is reported in bytes. For example, a 2,097,152-byte file reports 2,097,152, and
        // a missing file reports 0.
        progressNotifier.onCategoryProgress(file.length(), category)
    }

    /**
     * Protocol method for transfer of the contact.
     *
     * @param contactId long
     * @param contact Contact
     * @param imageFile File?
     */
    override fun writeContact(
        contactId: Long,
        contact: Contact,
        imageFile: File?
    ) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.contactsSize(), Category.CONTACTS)
        // Photo bytes are reported as a second progress event only when the contact has a photo
        // and a file is supplied.
        if (contact.hasPhoto && imageFile != null) {
            progressNotifier.onCategoryProgress(imageFile.length(), Category.CONTACTS)
        }
    }

    /**
     * Protocol method for transfer of the sms.
     *
     * @param sms Sms
     */
    @Throws(InterruptedException::class)
    override fun writeSms(sms: Sms) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.smsSize(), Category.SMS)
    }

    /**
     * Protocol method for transfer of the settings item.
     *
     * @param settingsItem SettingsItem
     * @param imageFile File?
     */
    @Throws(InterruptedException::class)
    override fun writeSettingsItem(
        settingsItem: SettingsItem,
        imageFile: File?
    ) {
        Thread.sleep(SLEEP)
        progressNotifier.onCategoryProgress(sizeProvider.settingsSize(), Category.SETTINGS)
        // The image size is added only for media settings that come with a file.
        if (settingsItem.isMediaSetting && imageFile != null) {
            progressNotifier.onCategoryProgress(imageFile.length(), Category.SETTINGS)
        }
    }

    /**
     * Protocol method for transfer of the transfer info.
     *
     * @param category Category
     * @param data bytes of the transfer info
     */
    @Throws(InterruptedException::class)
    override fun writeTransferInfo(category: Category, data: ByteArray) {
        Thread.sleep(SLEEP)
        // Reports the payload length. For example, a 512-byte array adds 512 to the category's
        // progress.
        progressNotifier.onCategoryProgress(data.size.toLong(), category)
    }
}
