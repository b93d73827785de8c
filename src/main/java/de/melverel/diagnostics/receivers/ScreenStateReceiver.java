/*
 * Takes a snapshot of device state whenever the screen turns on or off and appends it as one row
 * to periodic_monitoring.db. It gathers the foreground app, running services, battery temperature,
 * screen state and brightness, GPS, Wi-Fi and mobile data states, and the battery level from
 * monitor and utility helpers. It logs each value through Timber and then stores them together
 * with a timestamp.
 */
package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.tests.battery.monitors.AppMonitor;
import de.melverel.diagnostics.tests.battery.monitors.BatteryMonitor;
import de.melverel.diagnostics.tests.battery.monitors.ScreenMonitor;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String screen_state;
        String wifi_state;
        String mobile_state;
        String gps_state;
        float battery_level;
        String app_name;
        String temperature;
        String screen_bright;

        // Other actions are ignored. Comparing from the constant side means a null action simply
        // fails the test instead of throwing.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            //Get the App In The Foreground
            app_name = AppMonitor.getForegroundApp(context);
            Timber.d("Current App in foreground is: %s", app_name);

            //Get Running Services
            AppMonitor.getAllRunningServices(context);

            //Check For Battery Temperature
            temperature = BatteryUtils.getBatteryTemperature() + "";
            Timber.d("Temperature: %s", temperature);

            //Check Screen State
            screen_state = ScreenMonitor.getScreenStatus(context);
            Timber.d("Screen State: %s", screen_state);

            //Check Screen Brightness
            screen_bright = ScreenMonitor.getScreenBrightness(context);
            Timber.d("Screen Brightness: %s", screen_bright);

            //Check GPS Status
            gps_state = BatteryUtils.isGPSEnabled() ? "on" : "off";
            Timber.d("Gps Status: %s", gps_state);

            //Check Wi-Fi Status
            wifi_state = NetworkUtils.isWifiConnectedOrConnecting(context) ? "on" : "off";
            Timber.d("Wifi Status: %s", wifi_state);

            //Check Mobile Networking Status
            mobile_state = NetworkUtils.isMobileDataConnected(context) ? "on" : "off";
            Timber.d("Mobile Status: %s", mobile_state);

            //Check Battery Level
            battery_level = BatteryMonitor.getBatteryLevel(context);
            // Turns the fraction into a whole percentage by truncation, so 0.876 becomes 87, not
            // 88.
            int battery_Level = (int) (Float.parseFloat(battery_level + "") * 100);
            Timber.d("Battery Level: %s", battery_Level);

            Calendar calendar = new GregorianCalendar();
            long time_millis = calendar.getTimeInMillis();
            // Values are positional: the epoch-millisecond time comes first and the battery
            // percentage last, with each connectivity or GPS state stored as the text on or off.
            String[] data = new String[]{time_millis + "", app_name, temperature, screen_state, screen_bright, gps_state, wifi_state, mobile_state, battery_Level + ""};
            // A new helper is opened for each broadcast and closed right after the single insert.
            DatabaseHelper dbn = new DatabaseHelper(context, "periodic_monitoring.db", "periodic_monitoring_table", DatabaseVariables.PERIODIC_MONITORING_COLUMNS);
            dbn.insertData(data);
            dbn.close();
        }
    }
}
