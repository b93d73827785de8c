/*
 * Simulates a read transfer without real I/O. initiate clears the stored info data, then on a new
 * thread pauses media playback, waits, marks the protocol connected and reports the backup start.
 * startTransfer then queues a timed READ task that reports data ready, waits, and unless cancelled
 * marks the transfer finished and resumes media before closing the task manager. interrupt cancels
 * READ tasks from outside, and resetProtocol clears the finished flag so the sequence can run
 * again. The read methods return nothing.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import timber.log.Timber

class MockReadProtocol(
    val progressTracker : BackupListener,
    val preferences : AppSettings,
    val taskManager : TaskManager2,
    val mediaPlayerManager : Pausable,
) : TransferProtocol {

    var initialized : Boolean = false
    var finished : Boolean = false
    var connected : Boolean = false

    
    fun markDone() {
        Timber.d("Done")
        finished = true     
           mediaPlayerManager.resume()
    }

    
    fun markCancelled() {
        Timber.d("Cancelled")
    }

    
    fun isFinished(): Boolean {
        return finished
    }

    
    fun isCancelled(): Boolean {
        return taskManager.isCancelled
    }

    override fun isConnected(): Boolean {
        return connected
    }

    
    fun isInitialized(): Boolean {
        return initialized
    }

    
    fun startTransfer() {
        taskManager.startTask(
            TaskRunnable(
                {
                    Timber.d("Start transfer...")
                    progressTracker.onDataReady()
                    Thread.sleep(2500)
                    // When interrupt has cancelled the task, finished stays false and media is not
                    // resumed, but close still runs.
                    if (!isCancelled()) {
                        markDone()
                        progressTracker.onSuspended()
                    }
                    close()
                },
                TaskType.READ
            )
        )
    }

    
    fun readFile(category : Category) {
    }

    
    fun readSettingsItem(): SettingsItem? {
        return null
    }

    fun readContact(): Contact? {
        return null
    }

    
    fun readCalendar(): Calendar? {
        return null
    }

    
    fun readCall(): Call? {
        return null
    }

    fun readSms(): Sms? {
        return null
    }

    
    fun readCalendarEvent(): CalendarEvent? {
        return null
    }

    override fun initiate(arg: String?) {
        Timber.d("Initiate")
        // Stores an InfoData with an empty list synchronously, before the background thread
        // starts.
        preferences.setInfoData(InfoData(listOf()))
        Thread {
            taskManager.init()
            mediaPlayerManager.pause()
            Thread.sleep(2500)
            // initialized and connected become true only after the 2500 ms wait, so isInitialized
            // and isConnected return false until then.
            initialized = true
            connected = true
            progressTracker.onBackupStarted()
            Thread.sleep(500)
            startTransfer()
        }.start()
    }

    override fun startHeartBeat() {
    }

    override fun stopHeartBeat() {
    }

    fun writeHeartBeat() {
    }

    override fun close() {
        taskManager.shutdown()
    }

    
    fun readTransferInfo() {
    }

    
    /**
     * Cancels READ tasks through the task manager and reports onFinished at once. The running task
     * only sees the cancellation through isCancelled after its sleep.
     */
    override fun interrupt() {
        taskManager.cancelTasks(TaskType.READ)
        progressTracker.onFinished()
    }

    override fun resetProtocol() {  
        finished  = false
        taskManager.resetManager()
    }

    
    override fun sendFreeSpace(freeSpace : Long) {
    }

}
