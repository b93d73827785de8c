/*
 * Builds and posts the app's status notifications, creates the channels they need, and cancels
 * them again. Before Android N, createNotification builds a single child notification through
 * createNotificationPair, clears earlier notifications and posts the new one under an id resolved
 * from its check key. From N on, it posts only a group summary under the fixed id 10000, so each
 * call replaces the last one. The static NOTIFICATION_MAP and COUNTER hold that key-to-id
 * assignment for the whole process. cancelAllNotifications cancels every id in the map and resets
 * the counter. A separate path posts ongoing support notifications that are removed after 30
 * seconds.
 */
package de.melverel.diagnostics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility manager for creating and cancelling the app's notifications.
 */
public class OurNotificationManager {

    /** Channel id for basic notifications */
    private final static String WTG_DIAGNOSTICS_CHANNEL = "wtg_diagnostics_channel";

    /** Channel id for SUPPORT */
    private final static String WTG_SUPPORT_CHANNEL = "wtg_support_channel";

    /** Notification group ID */
    private final static String GROUP_KEY_TOP_NOTCH = "best_of_breed_key";

    /** ID for summary notification only used for Android Nougat and newer devices */
    private final static int ID_NOTIFICATION_GROUP = 10000;
    
    /** Counter used to count up notification ID's. NOTE that this wraps at 2147483642.
     */
    private final static AtomicInteger COUNTER = new AtomicInteger(200000);
    
    /**
     * Maps a caller's check key to its notification id. It starts with the three warning ids
     * mapped to themselves, and createNotificationPair adds an entry for each new key. No shown
     * code removes entries, so a key keeps its id after a cancel and later posts under that key
     * replace the earlier notification.
     */
    private final static HashMap<Object, Integer> NOTIFICATION_MAP;

    /**
     * The three warning ids are pre-registered in NOTIFICATION_MAP, so they are reused as fixed
     * ids and are cancelled by cancelAllNotifications.
     */
    public final static int ID_CPU_WARNING = 10001;

    public final static int ID_RAM_WARNING = 10002;

    public final static int ID_DISK_WARNING = 10003;
    
    /**
     * The support ids are not in NOTIFICATION_MAP, so cancelAllNotifications leaves notifications
     * posted under them untouched.
     */
    public final static int ID_SUPPORT_NOTIFY_REMOTE = 5000;
    public final static int ID_SUPPORT_NOTIFY_VIDEO_CALL = 5001;
    
    /**
     * Used when silent is true. Its channel is created with no sound URI and with vibration off.
     */
    private static final String WTG_SILENT_NOTIFICATION_CHANNEL = "wtg_silent_notification_channel";

    public enum Type{
        OK(4), WARNING(5), PROBLEM(6), IMPOSSIBLE(3), PUSH(9);
        
        /**
         * The numeric evaluation code that getByEval maps back to a constant.
         */
        final int eval;
        private Type(int eval) {
            this.eval = eval;
        }
        
        public static Type getByEval(int eval) {
            // 4 gives OK, 5 WARNING and 6 PROBLEM, and every other value falls through to
            // IMPOSSIBLE.
            return (eval == 4)?OK:(eval == 5)?WARNING:(eval == 6)?PROBLEM:IMPOSSIBLE;
        }
    }

    static {
        // Seeded once at class load with the reserved ids. Counter-assigned ids are added later.
        NOTIFICATION_MAP = new HashMap<>(4);

        /* FOR PERFORMANCE ALERT */
        NOTIFICATION_MAP.put(ID_CPU_WARNING, ID_CPU_WARNING);
        NOTIFICATION_MAP.put(ID_RAM_WARNING, ID_RAM_WARNING);
        NOTIFICATION_MAP.put(ID_DISK_WARNING, ID_DISK_WARNING);

        // additional static notification ID's can be hardcoded in the same fashion.
    }

    /**
     * Cancels registered notifications and sets counter to initial state.
     * 
     * @param context
     */
    public static void cancelAllNotifications(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        
        // With no NotificationManager nothing is cancelled, but the counter reset below still
        // happens. The group summary id 10000 is cancelled first, then every id ever mapped,
        // reserved or counter-assigned.
        if(mNotificationManager != null) {
            mNotificationManager.cancel(ID_NOTIFICATION_GROUP);
            for (Object key : NOTIFICATION_MAP.keySet()) {
                Integer value = NOTIFICATION_MAP.get(key);
                // The map value is the notification id, so cancelling by value also covers ids
                // handed out from COUNTER.
                mNotificationManager.cancel(value);
            }
        }
        
        //reset notified id's counter because we cancel all active notifications
        COUNTER.set(200000);
        
    }
    
    /**
     * Same as the full overload with silent set to false, so the sounding, vibrating channel is
     * used.
     */
    public static void createNotification(Context context, String title, String content, PendingIntent pi, Type type, Object check ) {
        createNotification(context, title, content, pi, type, check, false);
    }

    /**
     * 
     * @param context
     * @param title
     * @param content
     * @param pi
     * @param type
     * @param check the child notification key, may be anything as long as it works with .equals and hashCode. the constants are for convenience only.
     *  @param silent Notification without sound and vibration
     */
    public static void createNotification(Context context, String title, String content, PendingIntent pi, Type type, Object check, boolean silent ) {
        // The manager may be null. Channel creation checks for that itself, and posting is skipped
        // at the end.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // Silent posts use a channel with a null sound and no vibration. Other posts use the
        // diagnostics channel with the system default notification sound and vibration.
        if (silent) {
            createChannel(context, mNotificationManager, WTG_SILENT_NOTIFICATION_CHANNEL, null, false);
        } else {
            createChannel(context, mNotificationManager);
        }

        // Stays 10000 on N and later, so every post there overwrites the same summary
        // notification.
        int id = ID_NOTIFICATION_GROUP;
        Notification singleNotification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // biuld Group Summary / DispatcherNotification / Parent Notification for Group ONLY
            String channelId = silent ? WTG_SILENT_NOTIFICATION_CHANNEL : WTG_DIAGNOSTICS_CHANNEL;
            // On this path the title, content and intent go on the summary itself. No child is
            // built, and type and check do not affect the result.
            singleNotification = createGroupSummaryNotification(context, title, content, pi, channelId, silent);
        } else {
            Pair<Integer, NotificationCompat.Builder> notificationPair = createNotificationPair(context, title, content, pi, type,
                    check, silent);
            // A null pair means the title or content was empty. Nothing is posted and existing
            // notifications are left alone.
            if ( notificationPair == null || notificationPair.first == null || notificationPair.second == null)
                return;
            // Runs before notify, so the cancel cannot remove the notification about to be posted.
            // Any earlier notification with a mapped id disappears.
            cancelAllNotifications(context);
            id = notificationPair.first;
            singleNotification = notificationPair.second.build();
        }

        if (mNotificationManager != null) {
            // Posting again with an id already shown replaces that notification instead of adding
            // a second one.
            mNotificationManager.notify(id, singleNotification);
        }
    }

    /*
    * Create a channel to show notifications
    * */
    private static void createChannel(Context context, NotificationManager mNotificationManager, String channelId, 
                                      Uri soundUri, boolean enableVibration) {
        
        // Channels exist only from Android O, so earlier versions skip this and rely on builder
        // settings. Both channels share the display name from REPORT_TEST_RESULTS. Once a channel
        // exists, the platform keeps the user-visible sound and vibration settings when it is
        // created again with the same id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    context.getString(R.string.REPORT_TEST_RESULTS), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.white));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null soundUri, as passed for the silent channel, creates a channel that plays no
            // sound.
            notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT );
            notificationChannel.enableVibration(enableVibration);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
    
    /*
     * Create a channel to show notifications
     * */
    private static void createChannel(Context context, NotificationManager mNotificationManager) {
        // The system's default notification sound is what the non-silent diagnostics channel
        // plays.
        Uri defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        createChannel(context, mNotificationManager, WTG_DIAGNOSTICS_CHANNEL, defaultUri, true);
    }

    /**
     * @param silent Notification without sound and vibration
     */
    @Nullable
    public static Pair<Integer, NotificationCompat.Builder> createNotificationPair(Context context, String title, String content, PendingIntent pi, 
                                                                                   Type type, Object check, boolean silent){
        
        // Callers must handle a null return. It happens whenever the title or content is null or
        // empty.
        if(!validateNotification(title, content)) return null;
        
        // The builder always targets the diagnostics channel id, whatever the silent flag.
        String channelId = WTG_DIAGNOSTICS_CHANNEL;
        // TODO maybe play another sound depending on notification category -- this is over-enginered 8o )
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The accent color set here is replaced by white on Android N and later further down.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                		.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setGroup(GROUP_KEY_TOP_NOTCH)
                        .setGroupSummary(false)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setChannelId(channelId)
                        .setContentIntent(pi)
                		.setColor(ContextCompat.getColor(context, R.color.diag_main_color))
                        .setAutoCancel(true);
        
        //add sound if not silent
        if (!silent) {
            // When silent is true no sound is set here, and the VIBRATE check below does not
            // add DEFAULT_ALL either.
            mBuilder.setSound(defaultUri);
        }
        
        //Choose an app specific high quality icon
        String iconName = "";
        // iconName stays empty when context is null, which leads to the type-based icon branch.
        if( context != null ){
            iconName = context.getString(R.string.notification_icon_res_name);
        }
        
        // A non-empty configured icon name takes precedence over type. In that branch type plays
        // no part, and priority is always the default.
        if (!iconName.isEmpty()) {
            try {
                // If resolving the named drawable throws, the warning icon is used instead.
                mBuilder.setSmallIcon(OSUtils.getResId(iconName, R.drawable.class));
            } catch (Exception e) {
                mBuilder.setSmallIcon(R.drawable.status_warning);
            }
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else {
            //Use old icons
            if( type == null ) type = Type.OK;
            // A null type is treated as OK. OK gets the lowest priority, WARNING the default, and
            // PROBLEM, IMPOSSIBLE and PUSH the maximum.
            switch (type) {
                case OK:
                    mBuilder.setSmallIcon(R.drawable.status_ok);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case WARNING:
                    mBuilder.setSmallIcon(R.drawable.status_warning);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    break;
                case PROBLEM:
                    mBuilder.setSmallIcon(R.drawable.status_problem);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
                case IMPOSSIBLE:
                    mBuilder.setSmallIcon(R.drawable.status_result_impossible);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
                case PUSH:
                    String pushIconName = "";
    
                    if( context != null ){
                        pushIconName = context.getString(R.string.push_notification_icon_res_name);
                    }
    
                    // PUSH uses its own configured icon name when set. An empty name or a failed
                    // lookup falls back to the OK icon.
                    if (!pushIconName.isEmpty()) {
                        try {
                            mBuilder.setSmallIcon(OSUtils.getResId(pushIconName, R.drawable.class));
                        } catch (Exception e) {
                            mBuilder.setSmallIcon(R.drawable.status_ok);
                        }
                    }else{
                        mBuilder.setSmallIcon(R.drawable.status_ok);
                    }
    
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
    
                default:
                    mBuilder.setSmallIcon(R.drawable.status_ok);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
            }
        }

        // DEFAULT_ALL is applied only when not silent and the VIBRATE permission is granted.
        if (!silent && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)) {
            // DEFAULT_ALL asks for the system default sound, vibration and lights together, so it
            // is applied only when the post is not silent and the VIBRATE permission is granted.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // set the color of the coming android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Overrides the diag_main_color accent set on the builder.
            mBuilder.setColor(ContextCompat.getColor(context, R.color.white));
        }
        
        //The following assures that reserved ID's will be used if needed
        Integer id = NOTIFICATION_MAP.get(check);
        // A reserved key such as ID_RAM_WARNING resolves to its fixed id 10002. An unseen key
        // takes the next counter value: after a start or a cancelAllNotifications the first one
        // gets 200001, the next 200002. A null key also works, since HashMap accepts it.
        if (id == null) {
            id = COUNTER.incrementAndGet();
            // Once an id reaches 2147483642 (Integer.MAX_VALUE - 5), the counter goes back to
            // 200000. The id just drawn is still used for this key.
            if (Integer.MAX_VALUE - 5 <= id){
                //reset to initial state
                COUNTER.set(200000);
            }
            NOTIFICATION_MAP.put(check, id);
        }

        // The pair carries the resolved id and an unbuilt builder, so callers can adjust it before
        // build().
        return Pair.create(id, mBuilder);
    }
    
    
    private static boolean validateNotification(String title, String content){
        String logMessage = null;
        // TextUtils.isEmpty is true for both null and zero-length strings. The title is checked
        // first, so only one message is reported.
        if(TextUtils.isEmpty(title)){
            logMessage = "Title is empty, not posting notification!";
        }else if(TextUtils.isEmpty(content)){
            logMessage = "Content is empty, not posting notification!";
        }
        
        if(logMessage != null){
            // print stacktrace for at least logcat debug to detect the problem
            new RuntimeException(logMessage).printStackTrace();
            return false;
        }
        
        return true;
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private static Notification createGroupSummaryNotification(Context context, String title, String content, PendingIntent pi, String channelId, boolean silent) {
    	
    	Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	// Marked as group summary with the same group key as the children from
    	// createNotificationPair, so the system can bundle them on N and later.
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setGroup(GROUP_KEY_TOP_NOTCH)
                        .setGroupSummary(true)
                        .setContentIntent(pi)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setChannelId(channelId)
                        .setAutoCancel(true)
						.setColor(ContextCompat.getColor(context, R.color.diag_main_color));

        // add sound if not silent
        if (!silent) {
            mBuilder.setSound(defaultUri);
        }
        
        // Resolve the small icon from the configured resource name, falling back to the app icon
        int id = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = context.getPackageName();
            
            try {
                // A non-empty configured resource name is resolved as a drawable. Otherwise the
                // app's launcher icon from its ApplicationInfo is used.
                String resourceIdName = context.getResources().getString(R.string.notification_icon_res_name);
                if (!resourceIdName.isEmpty()) {
                    // for whitelabel apps
                    id = OSUtils.getResId(resourceIdName, R.drawable.class);
                } else {
                    id = context.getPackageManager().getApplicationInfo(packageName, 0).icon;
                }
            } catch (Exception ignore) {
                // no chance to get it
            }
        }
        // An exception or a lookup that leaves id at 0 ends with the OK drawable, since a zero
        // small-icon id cannot be used.
        if (id == 0) {
            id = R.drawable.status_ok;
        }

        mBuilder.setSmallIcon(id);

        return mBuilder.build();
    }

    /**
     * For Remote Support Action feature
     * @param context
     * @param NOTIFY_ID
     * @param title
     * @param content
     * @param ok
     * @param cancel
     * @param btn_ok_pendingIntent
     * @param btn_cancel_pendingIntent
     * @param uri
     */
    public static void createActionNotification(
            Context context,
            final int NOTIFY_ID,
            String title,
            String content,
            String ok,
            String cancel,
            PendingIntent btn_ok_pendingIntent,
            PendingIntent btn_cancel_pendingIntent,
            Uri uri)
    {

        /* Build the notification */
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, WTG_SUPPORT_CHANNEL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_stat_wtg_red)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setChannelId(WTG_SUPPORT_CHANNEL)
                        .setColor(ContextCompat.getColor(Diagnostics.get().ctx, R.color.diag_main_color))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .addAction(R.drawable.ok, ok, btn_ok_pendingIntent)
                        .addAction(R.drawable.cancel, cancel, btn_cancel_pendingIntent)
                        .setSound(uri);

        // The color above and this manager both come from the Diagnostics context, not from the
        // context argument.
        final NotificationManager nm = (NotificationManager) Diagnostics.get().ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later the support channel is created here with the name "SUPPORT". The sound
        // passed as uri is set only on the builder, not on the channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant")
            NotificationChannel notificationChannel = new NotificationChannel(
                    WTG_SUPPORT_CHANNEL,
                    "SUPPORT", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(ContextCompat.getColor(Diagnostics.get().ctx, R.color.white));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (nm != null) {
                nm.createNotificationChannel(notificationChannel);
            }
        }

        // Ongoing with auto-cancel off, so neither a tap nor a swipe dismisses it. Only the action
        // intents or the delayed cancel below can.
        nm.notify(NOTIFY_ID, mBuilder.build());

        // Runs on the main looper 30000 ms (30 s) later and cancels by NOTIFY_ID, whether or not
        // the user has acted on it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nm != null) {
                    nm.cancel(NOTIFY_ID);
                }
            }
        }, 30000);
    }
}
