/*
 * Declares the contract TaskManager fulfils for starting, cancelling and tracking typed tasks and
 * a single failure.
 */
package de.meldalio.simpleactivation.sdk.business.account

interface TaskManager2 {

    val isUsbDisconnected: Boolean
    val isCancelled: Boolean

    fun init()
    fun startTask(runnableTask: TaskRunnable)
    fun cancelTasks(vararg types: TaskType)
    fun resetManager()
    fun signalNoUsbConnection(vararg types: TaskType)
    fun shutdown()
    fun markFailed(vararg operations: () -> Unit)

}
