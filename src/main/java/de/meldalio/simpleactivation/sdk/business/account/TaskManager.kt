/*
 * Runs TaskRunnable jobs on a two-thread pool and keeps one Future per TaskType so that groups of
 * types can later be cancelled by interrupt. init must run first, since it creates the executor
 * and the fair semaphore that the other methods use, and it also empties the task map. Cancelling
 * on request and cancelling after USB loss raise separate flags, and these flags stay raised, like
 * the failure flag, until resetManager clears them. markFailed puts callers through the semaphore
 * one at a time, so only the first failure after a reset runs its operations.
 */
package de.meldalio.simpleactivation.sdk.business.account

import de.meldalio.simpleactivation.sdk.core.navigation.runSafely
import timber.log.Timber
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

open class TaskManager: TaskManager2 {

    companion object {
        private const val MAX_THREADS_NUMBER = 2
    }

    /**
     * Both are lateinit, so reading them before init throws UninitializedPropertyAccessException.
     */
    lateinit var executor: ExecutorService
    lateinit var mutex: Semaphore

    @Volatile
    private var failed = false
    private var cancelled = false
    private var usbDisconnected = false
    /**
     * The map is keyed by type, so starting a second task of the same type replaces the earlier
     * Future here, and only the newer task can then be cancelled by type.
     */
    private val tasks = HashMap<TaskType, Future<*>>()

    override val isUsbDisconnected: Boolean
        get() = usbDisconnected

    override val isCancelled: Boolean
        get() = cancelled

    override fun init() {
        Timber.d("[TaskManager] Init the executor's thread pool.")
        // Clearing drops Futures from an earlier run, so later cancellations reach only tasks
        // started after this init.
        tasks.clear()
        executor = Executors.newFixedThreadPool(MAX_THREADS_NUMBER)
        mutex = Semaphore(1, true)
    }

    override fun startTask(runnableTask: TaskRunnable) {
        Timber.d("[TaskManager] Submit a new task.")
        val future = executor.submit(runnableTask)
        tasks[runnableTask.type] = future
    }

    override fun cancelTasks(vararg types: TaskType) {
        Timber.d("[TaskManager] Cancel tasks")
        // The flag is raised even when no task of the given types exists, and it stays true until
        // resetManager clears it.
        cancelled = true
        cancelTasksOfTypes(types)
    }

    private fun cancelTasksOfTypes(taskTypes: Array<out TaskType>) {
        // Types with no started task are skipped, and cancel(true) interrupts a task that is
        // already running.
        val filteredTasks = tasks.filter { taskTypes.contains(it.key) }
        filteredTasks.forEach { (_, future) ->
            runSafely { future.cancel(true) }
        }
    }

    override fun resetManager() {
        Timber.d("[TaskManager] Reset task manager.")
        cancelled = false
        usbDisconnected = false
        failed = false
    }

    override fun shutdown() {
        // This blocks the caller for up to about 120 seconds: up to 60 while tasks finish on their
        // own, then up to 60 more after they are interrupted.
        Timber.d("[TaskManager] Shutdown the executor")
        // Disable new tasks from being submitted
        executor.shutdown()
        try {
            // Wait a while for existing tasks to terminate
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow() // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    Timber.w("[TaskManager] Pool did not terminate")
                }
            }
        } catch (ie: InterruptedException) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow()
            // Preserve interrupt status
            Thread.currentThread().interrupt()
        }
    }

    override fun signalNoUsbConnection(vararg types: TaskType) {
        Timber.d("[TaskManager] Cancel tasks because USB cable is disconnected")
        // This behaves like cancelTasks but raises usbDisconnected instead of cancelled, so
        // callers can tell the two causes apart.
        usbDisconnected = true
        cancelTasksOfTypes(types)
    }

    override fun markFailed(vararg operations: () -> Unit) {
        // For example, markFailed(a) followed by markFailed(b) with no resetManager in between
        // runs only a. The operations run while the permit is held, so a caller arriving at the
        // same time waits until they finish.
        mutex.acquire()
        try {
            Timber.d("[TaskManager] Mark task manager as failed.")
            // Only the first failure runs the given operations
            if (!failed) {
                failed = true
                operations.forEach { it.invoke() }
            }
        } finally {
            mutex.release()
        }
    }
}
