package de.melverel.diagnostics.tests.battery.monitors;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Screen state and brightness, as stored in the monitoring rows.
 */
public class ScreenMonitor {

    /**
     * @return "on" if the screen is on (the device is interactive), otherwise "off"
     */
    public static String getScreenStatus(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return "off";
        boolean bOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
        return bOn ? "on" : "off";
    }

    /**
     * @return the screen brightness setting, 0 to 255
     */
    public static String getScreenBrightness(Context context) {
        return "" + Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }
}
