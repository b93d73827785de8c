package de.meldalio.simpleactivation.sdk.business.account

import android.app.Notification

interface NotificationProvider {

    fun getFailedNotification(): Notification
    fun getIdleNotification(): Notification
    fun getErrorNotification(): Notification
    fun getCancelledNotification(): Notification
    fun getCompleteNotification(): Notification
    fun getProgressNotification(): Notification
    fun setProgress(progress: Int)
    fun updateProgress(progress: Int)
    fun removeNotification(id: Int)

    /**
     * The empty named companion lets other code add extension members called as
     * NotificationProvider.something.
     */
    companion object Holder

}
