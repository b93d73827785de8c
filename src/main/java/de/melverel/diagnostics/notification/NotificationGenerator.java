/*
 * Two static helpers build notifications. Notificaion posts one immediately under the caller's id
 * on the first channel. GetNotification only builds one, on a silent second channel, and returns
 * it without posting. On Android O and later, each call creates its channel again. Re-creating an
 * existing channel ID does not reset importance or sound the user has changed.
 */
package de.melverel.diagnostics.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.melverel.diagnostics.R;

public class  NotificationGenerator {
    final static private String MONITORING_CHANNEL_ID0 = "monitoring_channel_id0";
    final static private String MONITORING_CHANNEL_ID1 = "monitoring_channel_id1";

    public static  void Notificaion(Context context, String title, String text, int id){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setAutoCancel(true);
        // Priority only affects devices before Android O; from O on, channel importance decides
        // instead.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_launcher);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    MONITORING_CHANNEL_ID0, "Battery Background Monitoring Info", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(MONITORING_CHANNEL_ID0);
        }
        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Posting again with the same id replaces the earlier notification.
        notificationManager.notify(id, builder.build());
    }

    public static Notification GetNotification(Context  context, String  title,String text,PendingIntent pIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.drawable.ic_launcher);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    MONITORING_CHANNEL_ID1, "Battery Background Monitoring", NotificationManager.IMPORTANCE_DEFAULT);

            // With no sound and a pattern holding only a zero delay, posts on this channel play no
            // sound and contain no vibration segment.
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(MONITORING_CHANNEL_ID1);
        }

        // Not posted here; the caller decides how to use the returned notification.
        return builder.build();
    }
}
