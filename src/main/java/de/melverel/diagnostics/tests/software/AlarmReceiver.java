/*
 * Schedules and handles repeating wake-up alarms for two jobs, a periodic scan and an update
 * check, which are told apart by request code. setRepeatingTimer cancels any earlier alarm for the
 * code, stores the period and the next due time in preferences, then registers an inexact
 * repeating RTC_WAKEUP alarm whose broadcast comes back to onReceive. onReceive holds a partial
 * wake lock while it starts ScanService for a boot broadcast or a scan alarm, or moves the update
 * due time forward for an update alarm. cancelAlarm clears the stored due time, and onReceive
 * checks that value before acting on an alarm.
 */
package de.melverel.diagnostics.tests.software;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Each request code is used as the PendingIntent request code, the "requestCode" extra, the
     * data URI and the action, so each job gets its own alarm.
     */
    public static final int SCAN_REQ_CODE = 8981;
    public static final int UPDATE_REQ_CODE = 8982;
    public static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000L;
    public static final long MILLISECONDS_IN_A_WEEK = 7 * MILLISECONDS_IN_A_DAY;
    /**
     * A month is approximated as 30 days, which is 2,592,000,000 ms.
     */
    public static final long MILLISECONDS_IN_A_MONTH = 30 * MILLISECONDS_IN_A_DAY;

    @Override
    public void onReceive(Context context, Intent intent) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the broadcast is handled, including the
        // service start, until the release at the end of the method.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PHONEINSUREANCE_TAG");
        wakeLock.acquire();

        if ((null != intent) && (null != intent.getExtras())) {
            int requestCode = intent.getExtras().getInt("requestCode");
            Logger.dbg("#### request code: " + requestCode);
            // A scan runs on boot, or on a scan alarm only while scantimestamp is non-empty;
            // cancelAlarm writes an empty value, so a cancelled scan alarm that still fires does
            // nothing. The single | and & evaluate both sides.
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                    | ((SCAN_REQ_CODE == requestCode) & (PreferenceUtils.getPrefs(context, "scantimestamp").length() > 0))) {
                Intent myIntent = new Intent(context, ScanService.class);
                myIntent.setAction("de.melverel.diagnostics.scan_period");
                try {
                    context.startService(myIntent);
                    Logger.dbg("#### run scan runnable");
                } catch (Exception e) {
                    Logger.dbg("#### scan service start failed: " + e);
                }
            } else if ((UPDATE_REQ_CODE == requestCode) & (PreferenceUtils.getPrefs(context, "updatetimestamp").length() > 0)) {
                Logger.dbg("#### run update runnable");
                String updatePeriod = PreferenceUtils.getPrefs(context, "updateperiod");
                if (updatePeriod.length() > 0) {
                    PreferenceUtils.writeToPrefs(context, "updatetimestamp", (System.currentTimeMillis() + Long.parseLong(updatePeriod)) + "");
                }
            }
        }
        wakeLock.release();
    }

    public static void cancelAlarm(Context context, int requestCode) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("requestCode", requestCode);
        // The data URI and action match those built in setRepeatingTimer, because PendingIntent
        // matching compares them along with the request code; without this match, cancel would not
        // find the registered alarm.
        intent.setData(Uri.parse("custom://" + requestCode));
        intent.setAction(requestCode + "");

        final String sAlert = "\u00a3\u00a3\u00a3 cancel alarm";
        Logger.dbg(sAlert);
        // An empty timestamp is what onReceive reads as cancelled.
        PreferenceUtils.writeToPrefs(context, (SCAN_REQ_CODE == requestCode) ? "scantimestamp" : "updatetimestamp", "");
        // FLAG_CANCEL_CURRENT also cancels the existing PendingIntent, in addition to the alarm
        // cancel below.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void setRepeatingTimer(Context context, long interval, int requestCode) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.parse("custom://" + requestCode));
        intent.setAction(requestCode + "");
        intent.putExtra("requestCode", requestCode);

        // Cancelling first leaves at most one alarm per request code; it also empties the
        // timestamp, which is written again below.
        cancelAlarm(context, requestCode);

        // check if interval is one of the defined steps
        boolean b = (interval == MILLISECONDS_IN_A_MONTH) | (interval == MILLISECONDS_IN_A_DAY) | (interval == MILLISECONDS_IN_A_WEEK);
        // and save
        if (b) {
            // Only the day, week or month steps are stored as the period; any other interval still
            // schedules an alarm and sets the due time, but keeps the previously stored period.
            PreferenceUtils.writeToPrefs(context, (SCAN_REQ_CODE == requestCode) ? "scanperiod" : "updateperiod", interval + "");
        }
        // Due time is now plus interval; for a daily alarm that is now + 86,400,000 ms.
        PreferenceUtils.writeToPrefs(context, (SCAN_REQ_CODE == requestCode) ? "scantimestamp" : "updatetimestamp", (System.currentTimeMillis() + interval) + "");

        final String sAlert = "\u00a3\u00a3\u00a3 set alarm " + interval + " " + requestCode;
        Logger.dbg(sAlert);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        // Inexact repeating alarms may be batched by the system, so actual firing can drift from
        // the stored timestamp.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
    }
}
