/*
 * Wraps a lambda as a Runnable, tagged with the TaskType that TaskManager tracks it by.
 */
package de.meldalio.simpleactivation.sdk.business.account

class TaskRunnable(private val function: () -> Unit, val type: TaskType) : Runnable {

    override fun run() = function.invoke()

}
