package de.melverel.diagnostics.tests.battery.monitors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state read from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryMonitor {

    /**
     * @return the battery level as a fraction from 0 to 1, for example 0.45 for 45 %; -1 if unknown
     */
    public static float getBatteryLevel(Context context) {
        Intent batteryStatus = getBatteryStatus(context);
        if (batteryStatus == null)
            return -1f;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return -1f;
        return level / (float) scale;
    }

    /**
     * @return true while the battery is charging or full on a charger
     */
    public static boolean isCharging(Context context) {
        Intent batteryStatus = getBatteryStatus(context);
        if (batteryStatus == null)
            return false;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static Intent getBatteryStatus(Context context) {
        // A null receiver only returns the sticky intent; nothing is registered.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
