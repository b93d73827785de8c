/*
 * Streams backup records from the sending device over a socket and listens for control messages
 * from the receiver. initiate connects or accepts a connection, writes the init sequence, opens
 * the okio sink and source, and then starts a READ task that reads 8-byte action codes. Each write
 * method sends a frame made of the "datasend" tag, a category id, a length and a payload, and
 * files also send their name, path, size and raw bytes. Writes are synchronized so heartbeat
 * frames from the timer thread never split a frame. markDone sets isDone before teardown, and the
 * read loop uses it to tell a normal end from a failure.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms

import java.io.File
import java.util.Timer
import java.util.TimerTask

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Okio

import timber.log.Timber

/**
 * [WriteProtocol] implements the socket protocol on the sender's side.
 * After this protocol was started it connects and then sends and receives
 * data accordingly.
 *
 * @constructor creates [WriteProtocol] object based on the given listener, preference and storage managers.
 * @param progressNotifier [BackupListener] used for holding callbacks
 * @param storageManager [FileRepository] used to get relative paths in write operations
 * @param preferences [AppSettings] for interacting with app preferences
 * @param sizeProvider [SizeProvider] for interacting with backup and restore statistics
 * @param taskManager [TaskManager2] for managing and executing the runnables
 * @param mediaPlayerManager [Pausable] for pausing and resuming media playback during a transfer
 */
class WriteProtocol(
        val progressNotifier: BackupListener,
        private val storageManager: FileRepository,
        private val preferences: AppSettings,
        private val sizeProvider: SizeProvider,
        val taskManager: TaskManager2,
        private val mediaPlayerManager: Pausable
) : SocketProtocol(), TransferWriter {
    /**
     * Created in initiate. While it is null, every write method skips its frame bytes without
     * error.
     */
    var sink: BufferedSink? = null
        private set
    var source: BufferedSource? = null
        private set
    /**
     * Set by markDone and cleared by resetProtocol. The read loop checks it when the stream
     * throws, to tell completion from failure.
     */
    var isDone: Boolean = false
        private set
    /**
     * Replaced in startHeartBeat because a java.util.Timer cannot schedule again once cancelled.
     */
    private var heartBeatTimer: Timer = Timer()

    /**
     * Runs on a READ task. readByteString(8) blocks until 8 bytes arrive and throws when the peer
     * closes the stream, so the loop ends either on "cancel__" or through the catch block.
     */
    private fun startReadLoop() {
        taskManager.startTask(TaskRunnable({
            try {
                source?.let { source ->
                    var action: String? = null
                    // action starts as null so the first pass always runs. The check happens
                    // before the next read, so the loop exits right after handling "cancel__".
                    while (action != "cancel__") {
                        action = source.readByteString(8L).utf8()
                        Timber.d("[Write protocol] Received action: $action")
                        when {
                            // The start of a sender's init sequence means another sender connected
                            action.equals("o8mO4PYHhl5IpwRR".take(8 )) -> {
                                Timber.d("[Write protocol] Multiple senders connected. Cancel current process")
                                progressNotifier.onPaused()
                            }
                            action.equals("free_spc") -> {
                                // okio readLong reads an 8-byte big-endian value that follows the
                                // tag. That value goes to onBytesTransferred unchanged.
                                val freeSpace = source.readLong()
                                Timber.d("[Write protocol] Free space : $freeSpace MB")
                                progressNotifier.onBytesTransferred(freeSpace)
                            }
                            action.equals("hrt_beat") -> {
                                Timber.d("[Write protocol] Got heart beat from receiver...")
                            }
                            action.equals("cancel__") -> {
                                Timber.d("[Write protocol] Cancel transfer.")
                                taskManager.cancelTasks(TaskType.WRITE, TaskType.READ)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions arrive here when the stream is closed. Cancellation is only logged. A
                // failure before markDone is reported through markFailed. After markDone, the
                // exception is treated as the normal end of the transfer.
                if (isCancelled()) Timber.d("[Write protocol] Transfer was cancelled.")
                else if (!isDone) {
                    e.printStackTrace()
                    taskManager.markFailed({ progressNotifier.onError(e) })
                } else Timber.d("[Write protocol] Transfer completed successfully.")
            }
        }, TaskType.READ))
    }

    override fun close() {
        Timber.d("[Write protocol] Socket is being closed.")
        // The steps are passed in this order: the heartbeat stops before the sink closes so the
        // timer cannot write to a closed stream, the streams close before the sockets, and the
        // task manager shuts down last.
        BackupUtils.runAllOnMainThread(
        { stopHeartBeat() },
        { sink?.close() },
        { source?.close() },
        { socket?.close() },
        { serverSocket?.close() },
        { markDisconnected() },
        { taskManager.shutdown() })
    }

    /**
     * Synchronized with the write methods so the 8-byte heartbeat tag never lands inside a data
     * frame being written on another thread. A write failure marks the transfer failed.
     */
    @Synchronized
    fun sendHeartBeat() {
        try {
            sink?.let {
                it.writeUtf8("hrt_beat")
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            taskManager.markFailed({ progressNotifier.onError(e) })
        }
    }

    override fun initiate(hostAddress: String?) {
        // A null host makes this side wait as host through acceptAsHost. Any failure in this
        // sequence is reported as onCancelled, not onError.
        try {
            if(hostAddress != null) {
                connect(hostAddress)
            } else {
                acceptAsHost()
            }
            taskManager.init()
            // Playback paused here is resumed in markDone.
            mediaPlayerManager.pause()
            Timber.d("[Write protocol] Socket connected...writing init sequence")
            // The init sequence is flushed at once so the receiver can identify the sender before
            // any frame arrives.
            sink = Okio.buffer(Okio.sink(socket?.getOutputStream())).apply {
                writeUtf8("o8mO4PYHhl5IpwRR")
                flush()
            }
            source = Okio.buffer(Okio.source(socket?.getInputStream()))
            progressNotifier.onBackupStarted()
            connected = true
            Timber.d("[Write protocol] Connected. WriteProtocol can now send data...")
            // Started last because the loop needs source to be set. If source were null, the let
            // would skip the loop and the task would end immediately.
            startReadLoop()
        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onCancelled()
        }
    }

    override fun interrupt() {
        Timber.d("[Write protocol] Sending data interrupted action.")
        // runSafely wraps the "cancel__" write so a broken sink still lets the tasks below be
        // cancelled.
        BackupUtils.runSafely(
        {
            sink?.let {
                it.writeUtf8("cancel__")
                it.flush()
            }
        })
        taskManager.cancelTasks(TaskType.WRITE, TaskType.READ)
    }

    override fun isCancelled(): Boolean = taskManager.isCancelled

    override fun markCancelled() {
        Timber.d("[Write protocol] Mark cancelled.")
        progressNotifier.onFinished()
    }

    /**
     * Sends the "finish__" trailer first, then sets isDone so a later read-loop exception counts
     * as success. It then resumes the media paused in initiate.
     */
    @Synchronized
    override fun markDone() {
        Timber.d("[Write protocol] Done writing.")
        sink?.let {
            it.writeUtf8("finish__")
            it.flush()
        }
        isDone = true
        mediaPlayerManager.resume()
        progressNotifier.onSuspended()
    }

    /**
     * Clears the flags and the task manager state so initiate can run again. sink and source are
     * left as they are.
     */
    override fun resetProtocol() {
        Timber.d("[Write protocol] Reset protocol.")
        connected = false
        isDone = false
        taskManager.resetManager()
    }

    /**
     * The first beat is sent after 5000 ms, then every 10000 ms at a fixed rate, on the timer's
     * own thread.
     */
    override fun startHeartBeat() {
        Timber.d("[Write protocol] Starting heart beat...")
        heartBeatTimer = Timer()
        heartBeatTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Timber.d("[Write protocol] Sending heart beat...")
                sendHeartBeat()
            }
        }, 5000, 10000)
    }

    override fun stopHeartBeat() {
        Timber.d("[Write protocol] Stopping heart beat...")
        // purge drops cancelled tasks and cancel stops the timer for good, which is why
        // startHeartBeat builds a new Timer.
        heartBeatTimer.purge()
        heartBeatTimer.cancel()
    }

    /**
     * Frame layout: 8 tag bytes, a 4-byte id, an 8-byte length and the JSON. For 120 bytes of JSON
     * that is 8 + 4 + 8 + 120 = 140 bytes. Progress counts sizeProvider.calendarSize() per record,
     * not the payload length. onCategoryStarted runs even when sink is null.
     */
    @Synchronized
    override fun writeCalendar(calendar: Calendar) {
        val data: ByteArray = BackupUtils.toJsonBytes(calendar)
        sink?.let {
            Timber.d("[Write protocol] Writing calendar...")
            it.writeUtf8("datasend")
            it.writeInt(Category.CALENDAR.id)
            it.writeLong(data.size.toLong())
            it.write(data)
            progressNotifier.onCategoryProgress(sizeProvider.calendarSize(), Category.CALENDAR)
            it.flush()
        }
        Timber.d("[Write protocol] Calendar sent.")
        progressNotifier.onCategoryStarted(Category.CALENDAR)
    }

    /**
     * Uses the CALENDAR_EVENT id in the frame but reports progress under CALENDAR, and it does not
     * call onCategoryStarted.
     */
    @Synchronized
    override fun writeCalendarEvent(calendarEvent: CalendarEvent) {
        val data: ByteArray = BackupUtils.toJsonBytes(calendarEvent)
        sink?.let {
            Timber.d("[Write protocol] Writing calendar event...")
            it.writeUtf8("datasend")
            it.writeInt(Category.CALENDAR_EVENT.id)
            it.writeLong(data.size.toLong())
            it.write(data)
            progressNotifier.onCategoryProgress(sizeProvider.calendarEventSize(), Category.CALENDAR)
            it.flush()
        }
        Timber.d("[Write protocol] Calendar event sent.")
    }

    /**
     * Same frame layout as writeCalendar. Progress per record comes from
     * sizeProvider.callLogSize().
     */
    @Synchronized
    override fun writeCall(call: Call) {
        val data: ByteArray = BackupUtils.toJsonBytes(call)
        sink?.let {
            Timber.d("[Write protocol] Writing call...")
            it.writeUtf8("datasend")
            it.writeInt(Category.CALL_LOG.id)
            it.writeLong(data.size.toLong())
            it.write(data)
            progressNotifier.onCategoryProgress(sizeProvider.callLogSize(), Category.CALL_LOG)
            it.flush()
        }
        Timber.d("[Write protocol] Call sent.")
        progressNotifier.onCategoryStarted(Category.CALL_LOG)
    }

    /**
     * The JSON frame is followed, only when hasPhoto is true and a file is given, by the name byte
     * length, the UTF-8 name, the photo length and the raw bytes. The receiver must decide from
     * the JSON whether this trailer follows.
     */
    @Synchronized
    override fun writeContact(contactId: Long, contact: Contact, photo: File?) {
        val bytes: ByteArray = BackupUtils.toJsonBytes(contact)
        var buffer: Buffer? = null
        var fileSource : BufferedSource? = null
        try {
            sink?.let {
                Timber.d("[Write protocol] Writing contact data...")
                it.writeUtf8("datasend")
                it.writeInt(Category.CONTACTS.id)
                it.writeLong(bytes.size.toLong())
                it.write(bytes)
                progressNotifier.onCategoryProgress(sizeProvider.contactsSize(), Category.CONTACTS)
                if (contact.hasPhoto && photo != null) {
                    Timber.d("[Write protocol] Writing contact photo...")
                    val fileName = photo.name
                    // Kotlin's toByteArray defaults to UTF-8, so this count matches the number of
                    // bytes writeUtf8 sends next.
                    it.writeLong(fileName.toByteArray().size.toLong())
                    it.writeUtf8(fileName)
                    it.writeLong(photo.length())
                    buffer = Buffer()
                    fileSource = Okio.buffer(Okio.source(photo))
                    var remaining = photo.length()
                    // Copies the photo in chunks of at most 8192 bytes. A 20000-byte photo goes
                    // out as 8192, 8192 and 3616. If the file ends before its announced length,
                    // read returns -1 and SourceExhaustedException stops the frame part-way.
                    while (remaining > 0L) {
                        val read = fileSource?.read(buffer, minOf(8192L, remaining)) ?: continue
                        if (read > -1) {
                            // write(buffer, read) moves the bytes out of buffer, so each pass
                            // starts with an empty buffer.
                            it.write(buffer, read)
                            progressNotifier.onCategoryProgress(read, Category.CONTACTS)
                            remaining -= read
                            Timber.d("[WriteProtocol] Remaining bytes: $remaining")
                        } else throw SourceExhaustedException()
                    }
                }
                it.flush()
            }
            Timber.d("[Write protocol] Contact sent.")
            progressNotifier.onCategoryStarted(Category.CONTACTS)
        } finally {
            Timber.d("[WriteProtocol] Close buffers")
            buffer?.close()
            fileSource?.close()
        }
    }

    /**
     * Frame layout: tag, category id, name length and name, relative path length and path, file
     * size, then the bytes. The receiver reads exactly the announced size, so the file must not
     * grow or shrink while it is sent.
     */
    @Synchronized
    override fun writeFile(category: Category, file: File) {
        val fileName = file.name
        val parentPath = FileUtils.helper.getRelativePath(file.absolutePath, storageManager.rootDirectory, true)
        var buffer: Buffer? = null
        var fileSource : BufferedSource? = null
        try {
            sink?.let {
                Timber.d("[Write protocol] Writing file $fileName, path: $parentPath...")
                it.writeUtf8("datasend")
                it.writeInt(category.id)
                it.writeLong(fileName.toByteArray().size.toLong())
                it.writeUtf8(fileName)
                it.writeLong(parentPath.toByteArray().size.toLong())
                it.writeUtf8(parentPath)
                // The size is captured once. It is written before the data and also drives the
                // chunk loop below.
                var remainingBytes = file.length()
                it.writeLong(remainingBytes)
                buffer = Buffer()
                fileSource = Okio.buffer(Okio.source(file))
                Timber.d("[Write protocol] Outcoming data length: $remainingBytes")
                while (remainingBytes > 0L) {
                    val readCount: Long = fileSource?.read(buffer, minOf(8192L, remainingBytes)) ?: continue
                    if (readCount > -1) {
                        it.write(buffer, readCount)
                        progressNotifier.onCategoryProgress(readCount, category)
                        remainingBytes -= readCount
                        Timber.d("[Write protocol] Remaining bytes : $remainingBytes")
                    } else throw SourceExhaustedException()
                }
                it.flush()
            }
            Timber.d("[Write protocol] File $fileName sent.")
            progressNotifier.onCategoryStarted(category)
        } finally {
            buffer?.close()
            fileSource?.close()
        }
    }

    @Synchronized
    override fun writeSettingsItem(settingsItem: SettingsItem, settingMediaFile: File?) {
        val bytes: ByteArray = BackupUtils.toJsonBytes(settingsItem)
        var buffer: Buffer? = null
        var fileSource : BufferedSource? = null
        try {
            sink?.let {
                Timber.d("[Write protocol] Writing settings item data...")
                it.writeUtf8("datasend")
                it.writeInt(Category.SETTINGS.id)
                it.writeLong(bytes.size.toLong())
                it.write(bytes)
                progressNotifier.onCategoryProgress(sizeProvider.settingsSize(), Category.SETTINGS)
                if (settingsItem.isMediaSetting && settingMediaFile != null) {
                    Timber.d("[Write protocol] Writing settings item media file...")
                    val fileName = settingMediaFile.name
                    val parentPath = FileUtils.helper.getRelativePath(settingMediaFile.absolutePath, storageManager.rootDirectory, true)
                    it.writeLong(fileName.toByteArray().size.toLong())
                    it.writeUtf8(fileName)
                    it.writeLong(parentPath.toByteArray().size.toLong())
                    it.writeUtf8(parentPath)
                    var remainingBytes = settingMediaFile.length()
                    it.writeLong(remainingBytes)
                    buffer = Buffer()
                    fileSource = Okio.buffer(Okio.source(settingMediaFile))
                    Timber.d("[Write protocol] Outcoming data length: $remainingBytes")
                    while (remainingBytes > 0L) {
                        val readCount: Long = fileSource?.read(buffer, minOf(8192L, remainingBytes)) ?: continue
                        if (readCount > -1) {
                            it.write(buffer, readCount)
                            progressNotifier.onCategoryProgress(readCount, Category.SETTINGS)
                            remainingBytes -= readCount
                            Timber.d("[Write protocol] Remaining bytes : $remainingBytes")
                        } else throw SourceExhaustedException()
                    }
                }
                it.flush()
            }
            Timber.d("[Write protocol] Settings item sent.")
            progressNotifier.onCategoryStarted(Category.SETTINGS)
        } finally {
            Timber.d("[WriteProtocol] Close buffers.")
            buffer?.close()
            fileSource?.close()
        }
    }

    /**
     * Same layout as writeCalendar. Progress per record comes from sizeProvider.smsSize().
     */
    @Synchronized
    override fun writeSms(sms: Sms) {
        val data: ByteArray = BackupUtils.toJsonBytes(sms)
        sink?.let {
            Timber.d("[Write protocol] Writing sms...")
            it.writeUtf8("datasend")
            it.writeInt(Category.SMS.id)
            it.writeLong(data.size.toLong())
            it.write(data)
            progressNotifier.onCategoryProgress(sizeProvider.smsSize(), Category.SMS)
            it.flush()
        }
        Timber.d("[Write protocol] Sms sent.")
        progressNotifier.onCategoryStarted(Category.SMS)
    }

    /**
     * Sends caller-supplied bytes without JSON encoding. Progress reports the actual payload size
     * after the flush, and onCategoryStarted is not called.
     */
    @Synchronized
    override fun writeTransferInfo(category: Category, data: ByteArray) {
        sink?.let {
            Timber.d("[Write protocol] Writing transfer info data...")
            it.writeUtf8("datasend")
            it.writeInt(category.id)
            it.writeLong(data.size.toLong())
            it.write(data)
            it.flush()
        }
        Timber.d("[Write protocol] Transfer info sent.")
        progressNotifier.onCategoryProgress(data.size.toLong(), category)
    }
}
