/*
 * Declares read access to a task's progress value, whether it has finished and whether it
 * succeeded.
 */
package de.meldalio.simpleactivation.sdk.business.account

interface TaskStatus {

    fun getProgress(): Int
    fun isFinished(): Boolean
    fun isSuccessful(): Boolean

}
