/*
 * Logs under the tag Check whether the power manager reports idle (Doze) mode, each time a
 * broadcast arrives.
 */
package de.melverel.diagnostics.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * This {@link BroadcastReceiver} logs whether the device is currently in idle mode.
 */
public class DeviceIdleReceiver extends BroadcastReceiver {

    /**
     * isDeviceIdleMode was added in API level 23, and this annotation tells lint that the method
     * targets that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isDeviceIdleMode()) {
            Log.i("Check", "Device Idle");
        } else {
            Log.i("Check", "Device NOT Idle");
        }
    }
}
