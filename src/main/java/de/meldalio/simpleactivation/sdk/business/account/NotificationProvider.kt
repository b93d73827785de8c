/*
 * Declares a source of ready-made Notification objects for each outcome of a long operation, plus
 * calls that set or update progress values and create the notification channel.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.app.Notification

interface NotificationProvider {

    val failedNotification: Notification
    val idleNotification: Notification
    val errorNotification: Notification
    val cancelledNotification: Notification
    val completeNotification: Notification
    val progressNotification: Notification
    fun setProgress(progress: Int)
    fun updateProgress(progress: Int)
    fun updateBackupProgress(progress: Int)
    fun createNotificationChannel()

    companion object Holder

}
