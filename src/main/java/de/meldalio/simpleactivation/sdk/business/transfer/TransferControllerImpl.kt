/*
 * Receives a backup over a socket and stores it on this device. initiate either connects to the
 * given address or accepts as host, checks a fixed 16-byte init token, then starts a read loop on
 * a READ task. The loop reads 8-byte action codes; each "datasend" carries an int category
 * followed by length-prefixed JSON records or raw file bytes, which the receive methods pass to
 * the persister, file repository and progress listener. "finish__" persists everything and reports
 * onSuspended, while "cancel__" drops SMS and reports onFinished. The socket source and sink are
 * shared fields set in initiate and released by close, and a heartbeat timer writes "hrt_beat"
 * over the same sink.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.core.navigation.fromJsonBytes
import de.meldalio.simpleactivation.sdk.core.navigation.runAllOnMainThread
import de.meldalio.simpleactivation.sdk.core.navigation.runSafely
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.FileInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms

import java.util.Timer
import java.util.TimerTask
import kotlin.math.min

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Okio

import timber.log.Timber

/**
 * Takes connect, acceptAsHost, socket, serverSocket and connected from SocketProtocol and
 * implements the TransferProtocol operations that are called from outside.
 */
class TransferControllerImpl(
        private val progressNotifier: BackupListener,
        private val storageManager: FileRepository,
        private val preferences: AppSettings,
        private val dataPersister: PersisterFacade,
        private val sizeProvider: SizeProvider,
        private val taskManager: TaskManager2,
        private val mediaPlayerManager: Pausable,
        private val fileCleaner: FileCleaner)
    : SocketProtocol(), TransferProtocol {

    /**
     * Set to true only in onDoneReading and cleared again by resetProtocol.
     */
    private var finished = false
    /**
     * Buffered reader over the socket input. It stays null until initiate wraps the socket, and
     * every receive method skips its reads while it is null.
     */
    private var source: BufferedSource? = null
    /**
     * Buffered writer over the socket output, used by the timer thread, interrupt and
     * sendFreeSpace. Each write is followed by flush so the 8-byte action goes out at once.
     */
    private var sink: BufferedSink? = null
    /**
     * Replaced in startHeartBeat because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var heartBeatTimer = Timer()

    /**
     * Runs the whole receive protocol on a READ task and exits only on finish__, cancel__ or an
     * exception. Okio throws EOFException when the stream ends before the requested bytes arrive.
     * The catch then reports a cancel if the task manager says cancelled, and otherwise marks the
     * task failed and forwards the error.
     */
    private fun startReadLoop() {
        taskManager.startTask(TaskRunnable({
            try {
                dataPersister.clearSms()
                var action: String? = null
                // With a null source the loop is skipped and action stays null, so neither branch
                // of the final when runs.
                source?.let {

                    // Read first action
                    action = it.readByteString(8).utf8()

                    // Read till we get an exit action:
                    while (action != "finish__" && action != "cancel__") {

                        // An action code matching neither branch is ignored, and the next 8 bytes
                        // are read as the next action.
                        when (action) {
                            "datasend" -> {

                                // The category is a 4-byte big-endian int. An id matching no
                                // branch reads no payload, and the loop goes straight to the next
                                // action.
                                val dataType = it.readInt()
                                Timber.d("[Read protocol] Incoming data type: $dataType")

                                when (dataType) {
                                    Category.INFO_DATA.id -> {
                                        // The heartbeat timer is stopped before the info data is
                                        // read, and nothing in this loop restarts it.
                                        stopHeartBeat()
                                        receiveInfoData()
                                    }

                                    // Media and app payloads are written straight to disk. The
                                    // record types below are returned by their receivers and
                                    // handed to the persister, and they are null only when source
                                    // is null.
                                    Category.IMAGES.id -> receiveFile(Category.IMAGES)
                                    Category.VIDEOS.id -> receiveFile(Category.VIDEOS)
                                    Category.MUSIC.id -> receiveFile(Category.MUSIC)
                                    Category.DOCUMENTS.id -> receiveFile(Category.DOCUMENTS)
                                    Category.APPS.id -> receiveFile(Category.APPS)
                                    Category.CONTACTS.id -> dataPersister.addContact(receiveContact())
                                    Category.CALENDAR.id -> dataPersister.addCalendar(receiveCalendar())
                                    Category.CALENDAR_EVENT.id -> dataPersister.addCalendarEvent(receiveCalendarEvent())
                                    Category.CALL_LOG.id -> dataPersister.addCall(receiveCall())
                                    Category.SMS.id -> dataPersister.addSms(receiveSms())
                                    Category.SETTINGS.id -> dataPersister.addSettingsItem(receiveSettingsItem())
                                }
                            }

                            "hrt_beat" -> {
                                // Heartbeats from the sender carry no payload.
                                Timber.d("[Read protocol] Got heart beat from sender...")
                            }
                        }
                        Timber.d("[Read protocol] Reading next action...")
                        // Read incoming action type
                        action = it.readByteString(8).utf8()
                        Timber.d("[Read protocol] Action : $action")
                    }
                }

                // Runs after the loop ends normally; action is then finish__, cancel__ or null.
                when (action) {
                    "cancel__" -> {
                        // Collected SMS records are dropped and any remaining READ tasks are
                        // cancelled before the listener hears onFinished.
                        dataPersister.clearSms()
                        taskManager.cancelTasks(TaskType.READ)
                        onTransferCancelled()
                    }
                    "finish__" -> {
                        // Bulk persist and restore run first, then calendars, call log, contacts
                        // and settings. Only after all of them does onDoneReading resume media and
                        // notify the listener.
                        dataPersister.persistAll()
                        dataPersister.restoreAll()

                        dataPersister.persistCalendars()
                        dataPersister.persistCallLog()
                        dataPersister.persistContacts()
                        dataPersister.persistSettings()

                        onDoneReading()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                if (isTransferCancelled()) {
                    onTransferCancelled()
                } else {
                    Timber.d("[Read protocol] Error.")
                    taskManager.markFailed({
                        progressNotifier.onError(e)
                    })
                }
            }

        }, TaskType.READ))
    }

    /**
     * A non-null address makes this side the client, and null makes it wait as host. On a token
     * mismatch the socket is closed and onCancelled is reported without starting the read loop.
     * Any exception during setup also reports onCancelled and returns. Only the success path
     * reaches startReadLoop.
     */
    override fun initiate(ipAddress: String?) {

        try {

            ipAddress?.let {
                connect(it)
            } ?: run {
                acceptAsHost()
            }

            taskManager.init()
            // Media is paused here and resumed only in onDoneReading.
            mediaPlayerManager.pause()
            // Both streams must exist before the token is read, and before the read loop or
            // heartbeat use them.
            sink = Okio.buffer(Okio.sink(socket?.getOutputStream()))
            source = Okio.buffer(Okio.source(socket?.getInputStream()))

            source?.let {
                // Blocks until 16 bytes arrive. If the stream ends first, okio throws
                // EOFException, which the catch below turns into onCancelled.
                val initToken = it.readByteString(16).utf8()

                if ("o8mO4PYHhl5IpwRR" != initToken) {
                    Timber.e("Init sequence $initToken does not match !")
                    close()
                    // Because sink is cleared, any later sink?.let write in sendHeartBeat or
                    // sendFreeSpace does nothing.
                    sink = null
                    progressNotifier.onCancelled()
                    return
                }

                Timber.d("[Read protocol] Connected. ReadProtocol can now receive data...")

                progressNotifier.onBackupStarted()

                // connected is set only after the token matched.
                connected = true
            }

        } catch (e: Exception) {
            e.printStackTrace()
            progressNotifier.onCancelled()
            return
        }

        startReadLoop()
    }

    /**
     * Sends an 8-byte cancel__ to the peer inside runSafely, then cancels the local READ tasks
     * whether or not the write succeeded.
     */
    override fun interrupt() {
        Timber.d("[Read protocol] Receiving data interrupted action.")

        runSafely {
            sink?.let {
                it.writeUtf8("cancel__")
                it.flush()
            }
        }

        taskManager.cancelTasks(TaskType.READ)
    }

    /**
     * A cancelled transfer reaches the listener as onFinished, not as an error.
     */
    private fun onTransferCancelled() {
        Timber.d("[Read protocol] Transfer cancelled.")
        progressNotifier.onFinished()
    }

    /**
     * Resumes the media paused in initiate and releases the file cleaner, which receiveFile fed
     * through setPendingFile, then reports onSuspended.
     */
    private fun onDoneReading() {
        Timber.d("[Read protocol] Done reading.")
        finished = true
        mediaPlayerManager.resume()
        fileCleaner.release()
        progressNotifier.onSuspended()
    }

    fun isTransferCancelled(): Boolean {
        return taskManager.isCancelled
    }

    /**
     * Called from the Timer thread. A failed write marks the task manager failed and reports the
     * error, but the exception is caught, so the timer keeps firing every 10 seconds.
     */
    private fun sendHeartBeat() {
        try {
            sink?.let {
                /** note: Every action must be of 8 characters, no more */
                it.writeUtf8("hrt_beat")
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            taskManager.markFailed({
                progressNotifier.onError(e)
            })
        }
    }

    /**
     * Clears the flags and resets the task manager so initiate can run again. The streams, sockets
     * and timer are left untouched.
     */
    override fun resetProtocol() {
        Timber.d("[Read protocol] Reset protocol.")
        connected = false
        finished = false
        taskManager.resetManager()
    }

    /**
     * Message layout is the 8-byte action free_spc followed by the count as an 8-byte big-endian
     * long, so 1 GiB adds the bytes of 1073741824.
     */
    override fun sendFreeSpace(freeSpace: Long) {
        runSafely {
            sink?.let {
                it.writeUtf8("free_spc")
                it.writeLong(freeSpace)
                it.flush()
            }
        }
    }

    override fun startHeartBeat() {
        Timber.d("[Read protocol] Starting heart beat...")
        // Cancelling the old timer first keeps two timers from beating at once if startHeartBeat
        // is called twice.
        heartBeatTimer.cancel()
        heartBeatTimer = Timer()
        // First beat after 5 seconds, then every 10 seconds
        heartBeatTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Timber.d("[Read protocol] Sending heart beat...")
                sendHeartBeat()
            }

        }, 5000L, 10000L)
    }

    override fun stopHeartBeat() {
        Timber.d("[Read protocol] Stopping heart beat...")
        // purge drops cancelled tasks and cancel ends the timer thread. This Timer can't be
        // scheduled again afterwards, so startHeartBeat builds a new one.
        heartBeatTimer.purge()
        heartBeatTimer.cancel()
    }

    // ==============================================================
    //                          Receivers
    // ==============================================================

    private fun receiveInfoData() {
        // Reads an 8-byte length, then that many bytes of JSON into InfoData. It stores the result
        // in settings and signals onDataReady. A short stream throws back into the read loop.
        preferences.let { settings ->
            source?.let {
                val dataLength = it.readLong()
                Timber.d("[Read protocol] Incoming data length : $dataLength")
                val infoData = it.readByteArray(dataLength).fromJsonBytes(InfoData::class.java)
                Timber.d("[Read protocol] ${infoData.pretty()}")

                settings.setInfoData(infoData)

                progressNotifier.onDataReady()
            }
        }
    }

    /**
     * Wire layout is: long JSON length, the JSON, and, if hasPhoto, a long name length, the UTF-8
     * name, a long photo size and the raw photo bytes. The photo goes to the path storageManager
     * returns for the contact id, and the name is only logged. Progress is reported first as the
     * per-contact size from sizeProvider, then as each chunk's byte count.
     */
    private fun receiveContact(): Contact? {

        var contact: Contact? = null
        var buffer: Buffer? = null
        // This local shadows the socket sink field; inside this method sink means the photo file.
        var sink: BufferedSink? = null

        try {

            source?.let {

                // Contact
                val dataLength = it.readLong()
                Timber.d("[Read protocol] Incoming contact data length: $dataLength")
                contact = it.readByteArray(dataLength).fromJsonBytes(Contact::class.java)
                Timber.d("[Read protocol] Contact received: ${(contact as Contact).name?.displayName}")
                progressNotifier.onCategoryProgress(sizeProvider.contactSize(), Category.CONTACTS)
                // Contact Photo
                if (contact!!.hasPhoto) {
                    val photoNameLength = it.readLong()
                    val photoName = it.readUtf8(photoNameLength)
                    var totalByteCount = it.readLong()

                    Timber.d("[Read protocol] Incoming contact photo data length: $totalByteCount")

                    val path = storageManager.getDirectoryFor(contact!!.id)
                    sink = Okio.buffer(Okio.sink(path))
                    Timber.d("[Read protocol] Contact photo: $photoName received")

                    buffer = Buffer()
                    // Copies at most 8192 bytes per read, so a photo of 20000 bytes arrives as
                    // 8192, 8192 and 3616. A read of -1 means end of stream, which cancels the
                    // READ tasks and stops the copy.
                    while (totalByteCount > 0L) {
                        val readCount = it.read(buffer, min(8192L, totalByteCount))
                        if (readCount > -1) {
                            progressNotifier.onCategoryProgress(readCount, Category.CONTACTS)
                            sink?.write(buffer, readCount)
                            totalByteCount -= readCount
                        } else {
                            taskManager.cancelTasks(TaskType.READ)
                            break
                        }
                    }
                }
                // onCategoryStarted is called after the contact and its photo have both been read.
                progressNotifier.onCategoryStarted(Category.CONTACTS)
            }

        } finally {
            // The file is flushed and closed even when a read throws; the exception still
            // propagates to the read loop.
            sink?.flush()
            buffer?.close()
            sink?.close()
        }

        return contact
    }

    /**
     * Uses the same length-prefixed JSON framing as contacts, with no file part.
     */
    private fun receiveCalendar(): Calendar? {

        var calendar: Calendar? = null

        source?.let {

            val dataLength = it.readLong()
            Timber.d("[Read protocol] Incoming calendar data length: $dataLength")
            calendar = it.readByteArray(dataLength).fromJsonBytes(Calendar::class.java)
            Timber.d("[Read protocol] Calendar received: ${(calendar as Calendar).name}")
            progressNotifier.onCategoryProgress(sizeProvider.calendarSize(), Category.CALENDAR)
            progressNotifier.onCategoryStarted(Category.CALENDAR)
        }

        return calendar
    }

    /**
     * Reports progress with the event size, but unlike the other record receivers it does not call
     * onCategoryStarted. Progress is counted under Category.CALENDAR.
     */
    private fun receiveCalendarEvent(): CalendarEvent? {

        var calendarEvent: CalendarEvent? = null

        source?.let {

            val dataLength = it.readLong()
            Timber.d("[Read protocol] Incoming calendar event data length: $dataLength")
            calendarEvent = it.readByteArray(dataLength).fromJsonBytes(CalendarEvent::class.java)
            val event = calendarEvent as CalendarEvent
            Timber.d("[Read protocol] Calendar event received: ${event.title}" +
                    "[Attendees: ${event.attendees.size}, reminders: ${event.reminders.size}]")
            progressNotifier.onCategoryProgress(sizeProvider.calendarEventSize(), Category.CALENDAR)
        }

        return calendarEvent
    }

    /**
     * A length-prefixed JSON Call record with no file part; progress is counted by callLogSize.
     */
    private fun receiveCall(): Call? {

        var call: Call? = null

        source?.let {

            val dataLength = it.readLong()
            Timber.d("[Read protocol] Incoming call data length: $dataLength")
            call = it.readByteArray(dataLength).fromJsonBytes(Call::class.java)
            Timber.d("[Read protocol] Call received: ${(call as Call).number}")
            progressNotifier.onCategoryProgress(sizeProvider.callLogSize(), Category.CALL_LOG)
            progressNotifier.onCategoryStarted(Category.CALL_LOG)
        }

        return call
    }

    /**
     * A length-prefixed JSON Sms record. The records are collected by the persister, which the
     * cancel branch clears.
     */
    private fun receiveSms(): Sms? {

        var sms: Sms? = null

        source?.let {

            val dataLength = it.readLong()
            Timber.d("[Read protocol] Incoming sms data length: $dataLength")
            sms = it.readByteArray(dataLength).fromJsonBytes(Sms::class.java)
            Timber.d("[Read protocol] Sms received: ${(sms as Sms).address}")
            progressNotifier.onCategoryProgress(sizeProvider.smsSize(), Category.SMS)
            progressNotifier.onCategoryStarted(Category.SMS)
        }

        return sms
    }

    /**
     * A media setting carries a file after its JSON: name, path and size, each preceded by a long
     * length, then the raw bytes written into the named file in the given directory. Unlike
     * receiveFile, this file is not registered with fileCleaner.
     */
    private fun receiveSettingsItem(): SettingsItem? {

        var settingsItem: SettingsItem? = null
        var buffer: Buffer? = null
        var sink: BufferedSink? = null

        try {

            source?.let {

                // Settings item
                val dataLength = it.readLong()
                Timber.d("[Read protocol] Incoming settings item data length: $dataLength")
                settingsItem = it.readByteArray(dataLength).fromJsonBytes(SettingsItem::class.java)
                Timber.d("[Read protocol] Settings item received: ${(settingsItem as SettingsItem).text}")
                progressNotifier.onCategoryProgress(sizeProvider.settingsSize(), Category.SETTINGS)
                // Settings item media file
                if (settingsItem!!.isMediaSetting) {
                    val nameLength = it.readLong()
                    val fileName = it.readUtf8(nameLength)
                    val pathLength = it.readLong()
                    val filePath = it.readUtf8(pathLength)

                    Timber.d("[Read protocol] Reading settings item media file $fileName, path: $filePath...")

                    var totalByteCount = it.readLong()

                    Timber.d("[Read protocol] Incoming settings item media file data length: $totalByteCount")

                    sink = Okio.buffer(Okio.sink(storageManager.getFileInDirectory(fileName, filePath)))

                    buffer = Buffer()
                    while (totalByteCount > 0L) {
                        // Chunks of at most 8192 bytes, with the same -1 handling as the contact
                        // photo.
                        val readCount = it.read(buffer, min(8192L, totalByteCount))
                        if (readCount > -1) {
                            progressNotifier.onCategoryProgress(readCount, Category.SETTINGS)
                            sink?.write(buffer, readCount)
                            totalByteCount -= readCount
                        } else {
                            taskManager.cancelTasks(TaskType.READ)
                            break
                        }
                    }
                }
                progressNotifier.onCategoryStarted(Category.SETTINGS)
            }

        } finally {
            // Closes the media file even on failure, the same way receiveContact does.
            sink?.flush()
            buffer?.close()
            sink?.close()
        }

        return settingsItem
    }

    /**
     * Reads the name, path and size, opens the target file and registers it with fileCleaner, then
     * copies the bytes in chunks of up to 8192. Each chunk is reported as progress for the given
     * category, and onCategoryStarted follows once the copy ends.
     */
    private fun receiveFile(category: Category) {

        var sink: BufferedSink? = null
        var buffer: Buffer? = null
        try {

            source?.let {

                val fileNameLength = it.readLong()
                val fileName = it.readUtf8(fileNameLength)
                val pathLength = it.readLong()
                val filePath = it.readUtf8(pathLength)

                Timber.d("[Read protocol] Reading file $fileName, path: $filePath...")

                var totalByteCount: Long = it.readLong()

                buffer = Buffer()
                sink = Okio.buffer(Okio.sink(storageManager.getFileInDirectory(fileName, filePath)))
                // Registered before any bytes are written, so the cleaner holds the file while it
                // is still incomplete; onDoneReading releases it.
                fileCleaner.setPendingFile(FileInfo(fileName, filePath))

                Timber.d("[Read protocol] Incoming data length: $totalByteCount")
                while (totalByteCount > 0) {
                    // For a 10000-byte file the reads are 8192, then min(8192, 1808) = 1808, after
                    // which totalByteCount reaches 0 and the loop ends.
                    val readCount = it.read(buffer, min(8192L, totalByteCount))
                    Timber.d("[Read protocol] Read count : $readCount")
                    if (readCount > -1) {
                        sink?.write(buffer, readCount)
                        progressNotifier.onCategoryProgress(readCount, category)
                        totalByteCount -= readCount
                        Timber.d("[Read protocol] Remaining bytes : $totalByteCount")
                    } else {
                        taskManager.cancelTasks(TaskType.READ)
                        break
                    }
                }

                Timber.d("[Read protocol] File $fileName received.")
                progressNotifier.onCategoryStarted(category)
            }

        } finally {
            sink?.flush()
            buffer?.close()
            sink?.close()
        }

    }

    /**
     * Each teardown step is passed as its own block to runAllOnMainThread, in this order: stop the
     * heartbeat, close the streams, close both sockets, mark disconnected, then shut down the task
     * manager.
     */
    override fun close() {
        Timber.d("[Read protocol] Socket is being closed.")
        runAllOnMainThread(
                {
                    stopHeartBeat()
                },
                {
                    sink?.close()
                },
                {
                    source?.close()
                },
                {
                    socket?.close()
                },
                {
                    serverSocket?.close()
                },
                {
                    markDisconnected()
                },
                {
                    taskManager.shutdown()
                })
    }
}
