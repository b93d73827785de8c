/*
 * Runs submitted tasks on a cached thread pool and keeps the latest Future for each task type.
 * Later calls use those futures to cancel tasks by type or to report whether every tracked task
 * was cancelled. init clears the map and replaces the executor, so it must run before any reuse
 * after shutdown, because a shut-down executor rejects new tasks. The reset, USB and failure hooks
 * keep no state of their own.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.TaskRunnable
import de.meldalio.simpleactivation.sdk.business.account.TaskType
import de.meldalio.simpleactivation.sdk.common.util.runSafely
import timber.log.Timber
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Mock task manager that submits tasks to an executor and keeps a reference to their futures.
 *
 */
class MockTaskManager : TaskManager2 {
    var executor =
        Executors.newCachedThreadPool()
    /**
     * Holds one Future per TaskType. Submitting a second task of the same type overwrites the
     * earlier entry, which then can no longer be cancelled through this map.
     */
    var futures = HashMap<TaskType, Future<*>>()

    override fun init() {
        futures.clear()
        executor = Executors.newCachedThreadPool()
    }

    override fun shutdown() {
        // Stops accepting new tasks first. If the wait times out or is interrupted, shutdownNow
        // interrupts the tasks still running.
        executor.shutdown()
        try {
            if (!executor.awaitTermination(60L, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
        }
    }

    override fun startTask(runnableTask: TaskRunnable) {
        Timber.d("Submit a new task with mock task manager")
        futures[runnableTask.type] = executor.submit(runnableTask)
    }


    fun isTaskRunning(type: TaskType) = false


    override fun cancelTasks(vararg types: TaskType) {
        val futuresToRemove = futures.filter { types.contains(it.key) }
        futuresToRemove.forEach {
            runSafely { it.value.cancel(true) }
        }
    }

    /**
     * True when every tracked future is cancelled. With no task submitted since init, the map is
     * empty and all() yields true.
     */
    override val isCancelled: Boolean get() {
        return futures.values.all {
            it.isCancelled
        }
    }

    override fun resetManager() {
    }
    override val isUsbDisconnected: Boolean get() = false

    override fun signalNoUsbConnection(vararg types: TaskType) {
    }

    /**
     * Runs each given operation in order on the calling thread.
     */
    override fun markFailed(vararg operations: () -> Unit) {
        operations.forEach { it() }
    }
}
