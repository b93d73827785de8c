/*
 * Handles power-connected and power-disconnected broadcasts, but only while
 * MonitoringStatus.CYCLE_MONITORING is 1. On connect with periodic monitoring running, it notifies
 * the user and arms an exact alarm that starts the interruption service ten seconds later. On
 * disconnect, it cancels that alarm and restarts periodic monitoring if it had stopped and the
 * charge is at least 30 percent. Independently, it keeps the start time and level of the current
 * charging session in BatteryCycleSingleton and writes the charge gained to clock_cycle.db on
 * unplug.
 */
package de.melverel.diagnostics.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.notification.NotificationGenerator;
import de.melverel.diagnostics.services.BatteryBackgroundTestInterruptonService;
import de.melverel.diagnostics.services.PeriodicMonitoringService;
import de.melverel.diagnostics.tests.battery.monitors.BatteryMonitor;
import de.melverel.diagnostics.tests.battery.monitors.MonitoringStatus;
import de.melverel.diagnostics.tests.battery.monitors.datas.BatteryCycleSingleton;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PowerConnectionReceiver extends BroadcastReceiver {

    /**
     * The same request code and target service are used when arming and when cancelling, so the
     * PendingIntent built on disconnect matches the one armed on connect.
     */
    public static final int alarm_id = 80172516;
    private final int notification_id_1 = 88772513;
    private final int notification_id_2 = 48712514;
    /**
     * Delay in milliseconds from plugging in to the interruption alarm: 10000 ms, so monitoring
     * stops about ten seconds after the charger is connected.
     */
    private final long period = 10000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Registering a null receiver only returns the last sticky battery broadcast, so level and
        // scale are read without keeping a listener.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Fraction of full charge, for example level 45 on scale 100 gives 0.45.
        float battery_level = (level / (float) scale);

        if (MonitoringStatus.CYCLE_MONITORING == 1) {
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

                if (MonitoringStatus.PERIODIC_MONITORING == 1) {

                    NotificationGenerator.Notificaion(context, context.getApplicationContext().getResources().getString(R.string.background_battery_test_notification_connected_title),
                            context.getApplicationContext().getResources().getString(R.string.background_battery_test_notification_connected_message), notification_id_1);

                    PendingIntent pi = PendingIntent.getService(context, alarm_id, new Intent(context, BatteryBackgroundTestInterruptonService.class), PendingIntent.FLAG_IMMUTABLE);

                    Calendar calendar = new GregorianCalendar();
                    long now = calendar.getTimeInMillis();
                    final long triggerTime = now + period;

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP with setExact fires at the wall-clock trigger time even if the
                    // device is asleep, so monitoring is interrupted while charging.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                PendingIntent pi = PendingIntent.getService(context, alarm_id, new Intent(context, BatteryBackgroundTestInterruptonService.class), PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Unplugging within the ten seconds cancels the pending interruption, so periodic
                // monitoring keeps running.
                alarmManager.cancel(pi);
                if (MonitoringStatus.PERIODIC_MONITORING == 0) {
                    // Monitoring restarts only with enough charge: a level of 0.25 starts nothing
                    // and leaves the flag at 0, while 0.45 sets it to 1 and starts
                    // PeriodicMonitoringService.
                    if (battery_level >= 0.30) {
                        // Setting the flag before starting the service means the low-battery
                        // receiver and later power broadcasts already see monitoring as running.
                        MonitoringStatus.PERIODIC_MONITORING = 1;
                        NotificationGenerator.Notificaion(context, context.getApplicationContext().getResources().getString(R.string.background_battery_test_notification_disconnected_title),
                                context.getApplicationContext().getResources().getString(R.string.background_battery_test_notification_disconnected_message), notification_id_2);
                        //Launch Periodic Monitoring Service
                        Intent background_monitor_intent = new Intent(context, PeriodicMonitoringService.class);
                        context.startService(background_monitor_intent);
                    }
                } else {
                    int x = MonitoringStatus.PERIODIC_MONITORING;
                }
            }
        }

        /* Record the battery level change between power adapter connect and disconnect */
        if (MonitoringStatus.CYCLE_MONITORING == 1) {
            float current_battery_level = BatteryMonitor.getBatteryLevel(context);
            String battery_level_string = current_battery_level + "";

            DatabaseHelper bat = new DatabaseHelper(context, "clock_cycle.db", "clock_cycle_table", DatabaseVariables.CLOCK_CYCLE_COLUMNS);

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                /* This overridden method "plugged" will be called upon plugging PowerAdapter */
                plugged();
                // A start time of 0 means no session is open, and only then is a new start time
                // taken. Repeated connect broadcasts therefore keep the first timestamp but
                // refresh the stored level.
                if (BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time() == 0) {
                    Calendar calendar = new GregorianCalendar();
                    BatteryCycleSingleton.getInstance().setBatteryCycleData(calendar.getTimeInMillis(), Float.parseFloat(battery_level_string));
                } else {
                    BatteryCycleSingleton.getInstance().setBatteryCycleData(BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time(), Float.parseFloat(battery_level_string));
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                /* This overridden method "unplugged" will be called upon unplugging PowerAdapter */
                unplugged();
                try {
                    // A disconnect with no recorded connect throws into the catch below, which
                    // only logs, so no row is written.
                    if (BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time() == 0) {
                        throw new Exception("There is no power connection data!");
                    } else {
                        float difference = Float.parseFloat(battery_level_string) - BatteryCycleSingleton.getInstance().getBatteryCycleData().getBattery_cycle();
                        // Only a gain is stored: plugged at 0.40 and unplugged at 0.75 writes
                        // about 0.35, whereas a drop such as 0.40 to 0.38 gives a negative
                        // difference and is skipped.
                        if (difference >= 0) {
                            bat.insertData(new String[]{BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time() + "", difference + ""});
                        }
                    }
                } catch (Exception e) {
                    Log.e("PowerConnectionReceiver", "Could not record charge cycle", e);
                }
                bat.close();
            }
        }
    }

    /**
     * plugged and unplugged are empty hooks that run before the session bookkeeping, only while
     * cycle monitoring is on. A subclass can override them to react to plugging and unplugging.
     */
    public void plugged() {

    }

    public void unplugged() {

    }
}
