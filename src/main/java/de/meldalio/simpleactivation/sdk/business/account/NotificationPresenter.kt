package de.meldalio.simpleactivation.sdk.business.account

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity
import timber.log.Timber

/**
 * Builds every notification on CHANNEL_ID. createNotificationChannel() must run before any is
 * posted on systems that require channels. The getters only build notifications; updateProgress,
 * setProgress and updateBackupProgress also post them.
 */
class NotificationPresenter(
        private val context: Context,
        private val preferences: AppSettings,
        private val notificationManager: NotificationManager) : NotificationProvider {
    /*
	 * Notifications ids are: Sending = 1001 Receiving = 1002
	 */
    override val idleNotification: Notification
        get() {
            val notificationIntent = Intent(context, ReceiveDataActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity instead of
            // stacking a new one.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // All content intents use request code 0. PendingIntent matching ignores extras but
            // not the target class, so intents for different activities stay distinct.
            // FLAG_CANCEL_CURRENT invalidates one handed out earlier for the same activity.
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText,
                    context.getString(R.string.install_notification_text))

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }
    override val progressNotification: Notification
        get() {
            var notificationIntent: Intent? = null
            var notificationText: String? = null
            val deviceMode = DeviceMode.getDeviceMode(preferences)
            // For NONE only an error is logged, and intent and text stay null while the build
            // continues with them.
            when (deviceMode) {
                DeviceMode.SEND -> {
                    notificationIntent = Intent(context, SendDataActivity::class.java)
                    notificationText = context.getString(R.string.sender_notification_text)
                }
                DeviceMode.RECEIVE -> {
                    notificationIntent = Intent(context, ReceiveDataActivity::class.java)
                    notificationText = context.getString(R.string.receiver_notification_text)
                }
                DeviceMode.NONE -> Timber.e("Device is in an invalid state! None")
            }
            notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText, notificationText)
            val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }

    override fun updateProgress(progress: Int) {
        var notificationIntent: Intent? = null
        val deviceMode = DeviceMode.getDeviceMode(preferences)
        // Stays -1 for NONE and is then used both as the notification id and as the cancel
        // intent's request code.
        var requestId = -1
        when (deviceMode) {
            DeviceMode.SEND -> {
                notificationIntent = Intent(context, SendDataActivity::class.java)
                // One id per direction, so send and receive progress post as separate
                // notifications, and their cancel intents do not replace each other.
                requestId = ID_SEND_PROGRESS
            }
            DeviceMode.RECEIVE -> {
                notificationIntent = Intent(context, ReceiveDataActivity::class.java)
                requestId = ID_RECEIVE_PROGRESS
            }
            DeviceMode.NONE -> Timber.e("Device is in an invalid state! None")
        }
        notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // UPDATE_CURRENT keeps the token held by the already posted notification valid across
        // repeated progress updates, where CANCEL_CURRENT would void it on every tick.
        val pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Create remote view for notification
        val normalView = buildProgressView(progress)
        // Only the expanded view has the cancel button. Its intent reopens the activity with
        // "transfer.interrupted.key" set to true.
        val expiredView = buildProgressViewWithCancel(progress, getDevicePendingIntent(requestId))

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContent(normalView)
                .setCustomBigContentView(expiredView)
                .build()
        // Reposting under the same id replaces the earlier notification, so repeated calls update
        // a single entry.
        notificationManager.notify(requestId, notification)
    }

    override val completeNotification: Notification
        get() {
            // This intent names no component or action, so tapping the notification targets no
            // specific activity.
            val notificationIntent = Intent()
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText,
                    context.getString(R.string.backup_directory_scan_notification_text))
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }

    /**
     * Posts under id 1003, apart from the 1001/1002 progress entries, and has no cancel button.
     * TRANSFER opens the receive screen and BACKUP the restore screen.
     */
    override fun setProgress(progress: Int) {
        var notificationIntent: Intent? = null
        val operationMode = OperationMode.getOperationMode(preferences)
        when (operationMode) {
            OperationMode.TRANSFER -> notificationIntent = Intent(context, ReceiveDataActivity::class.java)
            OperationMode.BACKUP -> notificationIntent = Intent(context, RestoreBackupActivity::class.java)
            OperationMode.NONE -> Timber.e("Operation is in an invalid state! None")
        }
        notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Create remote view for notification
        val normalView = buildProgressView(progress)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContent(normalView)
                .build()
        notificationManager.notify(TRANSFER_COMPLETE_NOTIFICATION_ID, notification)
    }

    override val failedNotification: Notification
        get() {
            var notificationIntent: Intent? = null
            var notificationText: String? = null
            val backupMode = BackupMode.getBackupMode(preferences)
            when (backupMode) {
                // Both create modes share one activity and text, and both restore modes likewise.
                BackupMode.CREATE_SMART_PHONE, BackupMode.CREATE_DESKTOP -> {
                    notificationIntent = Intent(context, CreateBackupActivity::class.java)
                    notificationText = context.getString(R.string.backup_creator_notification_text)
                }
                BackupMode.RESTORE_SMART_PHONE, BackupMode.RESTORE_DESKTOP -> {
                    notificationIntent = Intent(context, RestoreBackupActivity::class.java)
                    notificationText = context.getString(R.string.backup_restorer_notification_text)
                }
                BackupMode.NONE -> Timber.e("Backup is in an invalid state! None")
            }
            notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText, notificationText)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }

    override val cancelledNotification: Notification
        get() {
            val notificationIntent = Intent(context, ReceiveDataActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText,
                    context.getString(R.string.restoring_notification_text))
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }

    override fun updateBackupProgress(progress: Int) {
        var notificationIntent: Intent? = null
        val backupMode = BackupMode.getBackupMode(preferences)
        var requestId = -1
        when (backupMode) {
            BackupMode.CREATE_SMART_PHONE, BackupMode.CREATE_DESKTOP -> {
                notificationIntent = Intent(context, CreateBackupActivity::class.java)
                requestId = ID_CREATE_BACKUP_PROGRESS
            }
            BackupMode.RESTORE_SMART_PHONE, BackupMode.RESTORE_DESKTOP -> {
                notificationIntent = Intent(context, RestoreBackupActivity::class.java)
                requestId = ID_RESTORE_BACKUP_PROGRESS
            }
            BackupMode.NONE -> Timber.e("Backup is in an invalid state! None")
        }
        notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Create remote view for notification
        val intent = getBackupPendingIntent(requestId)
        val normalView = buildProgressView(progress)
        val expiredView = buildProgressViewWithCancel(progress, intent)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContent(normalView)
                .setCustomBigContentView(expiredView)
                .build()
        // 1006 equals ID_CREATE_BACKUP_PROGRESS, so create and restore progress share one
        // notification slot.
        notificationManager.notify(BACKUP_PROGRESS_NOTIFICATION_ID, notification)
    }

    override val errorNotification: Notification
        get() {
            val notificationIntent = Intent(context, ReceiveDataActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            // Setting RemoteViews for Notification
            val remoteView = RemoteViews(context.packageName,
                    R.layout.notification_layout)

            // Setting TextViews
            remoteView.setTextViewText(R.id.notificationText,
                    context.getString(R.string.removing_data_notification_text))
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pendingIntent)
                    .setContent(remoteView)
                    .build()
            return notification
        }

    private fun buildProgressViewWithCancel(progress: Int, intent: PendingIntent): RemoteViews {
        val remoteView = RemoteViews(context.packageName,
                R.layout.notification_progress_detailed_layout)
        remoteView.setTextViewText(R.id.notificationText, String.format(
                context.getString(R.string.update_notification_percent), progress))
        // The maximum is 100, so progress is a percentage: 42 fills 42 percent of the bar and
        // reads as 42 in the text.
        remoteView.setProgressBar(R.id.notificationProgress, 100, progress, false)
        remoteView.setOnClickPendingIntent(R.id.notification_cancel_button, intent)
        return remoteView
    }

    private fun buildProgressView(progress: Int): RemoteViews {
        val remoteView = RemoteViews(context.packageName,
                R.layout.notification_progress_layout)
        remoteView.setTextViewText(R.id.notificationText, String.format(
                context.getString(R.string.update_notification_percent), progress))
        remoteView.setProgressBar(R.id.notificationProgress, 100, progress, false)
        return remoteView
    }

    private fun getDevicePendingIntent(requestId: Int): PendingIntent {
        var notificationIntent: Intent? = null
        val deviceMode = DeviceMode.getDeviceMode(preferences)
        when (deviceMode) {
            DeviceMode.SEND -> notificationIntent = Intent(context, SendDataActivity::class.java)
            DeviceMode.RECEIVE -> notificationIntent = Intent(context, ReceiveDataActivity::class.java)
            DeviceMode.NONE -> Timber.e("Device is in an invalid state! None")
        }
        notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        notificationIntent?.putExtra("transfer.interrupted.key", true)
        // The cancel intent targets the same activity as the content intent, and extras do not
        // count when matching. The distinct request code keeps this FLAG_CANCEL_CURRENT from
        // voiding the content intent posted with code 0.
        return PendingIntent.getActivity(context, requestId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun getBackupPendingIntent(requestId: Int): PendingIntent {
        var notificationIntent: Intent? = null
        val backupMode = BackupMode.getBackupMode(preferences)
        when (backupMode) {
            BackupMode.CREATE_SMART_PHONE, BackupMode.CREATE_DESKTOP -> notificationIntent = Intent(context, CreateBackupActivity::class.java)
            BackupMode.RESTORE_SMART_PHONE, BackupMode.RESTORE_DESKTOP -> notificationIntent = Intent(context, RestoreBackupActivity::class.java)
            BackupMode.NONE -> Timber.e("Backup is in an invalid state! None")
        }
        notificationIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        notificationIntent?.putExtra("backup.interrupted.key", true)
        return PendingIntent.getActivity(context, requestId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    override fun createNotificationChannel() {
        // IMPORTANCE_LOW shows these without sound. Once a channel exists, calling this again does
        // not change the importance the user sees.
        val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.setShowBadge(true)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * ID_CREATE_BACKUP_PROGRESS and BACKUP_PROGRESS_NOTIFICATION_ID share 1006.
     */
    companion object {
        private const val ID_SEND_PROGRESS = 1001
        private const val ID_RECEIVE_PROGRESS = 1002
        private const val TRANSFER_COMPLETE_NOTIFICATION_ID = 1003
        private const val ID_CREATE_BACKUP_PROGRESS = 1006
        private const val ID_RESTORE_BACKUP_PROGRESS = 1007
        private const val BACKUP_PROGRESS_NOTIFICATION_ID = 1006
        /**
         * Changing this id creates a new channel, and the settings a user made on the old one do
         * not carry over.
         */
        private const val CHANNEL_ID = "de.meldalio.simplecativation.sdk.channel"
        private const val CHANNEL_NAME = "SA Channel"
    }
}
