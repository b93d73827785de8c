/*
 * Reacts to a low-battery broadcast by ending periodic battery monitoring. When the shared
 * MonitoringStatus.PERIODIC_MONITORING flag is 1 and the action is ACTION_BATTERY_LOW, it starts
 * BatteryBackgroundTestInterruptonService, which clears that flag and stops
 * PeriodicMonitoringService, and then posts an alert.
 */
package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.melverel.diagnostics.notification.NotificationGenerator;
import de.melverel.diagnostics.services.BatteryBackgroundTestInterruptonService;
import de.melverel.diagnostics.tests.battery.monitors.MonitoringStatus;

public class BatteryLevelReceiver extends BroadcastReceiver {
    private static final String TAG = "BatteryLevelReceiver";
    /**
     * A single shared instance is returned by getOurInstance, but the public constructor still
     * lets the system create further instances.
     */
    private static final BatteryLevelReceiver ourInstance = new BatteryLevelReceiver();
    private static final int notification_id = 19922288;

    public BatteryLevelReceiver() {
    }

    public static BatteryLevelReceiver getOurInstance() {
        return ourInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received");
        // While periodic monitoring is not running, every broadcast is ignored and no alert is
        // posted.
        if (MonitoringStatus.PERIODIC_MONITORING == 1) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                Log.d(TAG, "Low Battery");
                context.startService(new Intent(context, BatteryBackgroundTestInterruptonService.class));

                NotificationGenerator.Notificaion(context, "Alert!", "Battery background monitoring is stopped since battery is too low!", notification_id);
            }
        }
    }
}
