/*
 * Records per-app network traffic to a local database and keeps itself running on a two-hour
 * cycle. Each start command collects usage, then sets an exact RTC alarm that starts this service
 * again 120 minutes later through a PendingIntent with request code alarm_id; onDestroy builds the
 * same PendingIntent so the alarm can be cancelled. checkNetworkUsage, on API 23 and later,
 * queries Wi-Fi and mobile byte counts for every installed package over the last 239 minutes and
 * stores a row, tagged with the battery level, for each network that returned data.
 */
package de.melverel.diagnostics.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.tests.battery.app_packages.Package;
import de.melverel.diagnostics.tests.battery.app_packages.PackageManagerHelper;
import de.melverel.diagnostics.tests.battery.monitors.NetworkStatsMonitor;
import de.melverel.diagnostics.utils.battery.BatteryUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NetworkUsageService extends Service {

    public static final int REQUEST_READ_PHONE_STATE = 0;
    private final int alarm_id = 7773;
    /**
     * 1000*60*120 = 7200000 ms, two hours.
     */
    private final int period = 1000*60*120;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkNetworkUsage();
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        Context context = getApplicationContext();

        Intent whc_intent = new Intent(this, NetworkUsageService.class);
        // Flags 0 and the fixed request code give matching PendingIntents on repeated starts, so
        // each setExact replaces the previous alarm rather than adding one.
        alarmIntent = PendingIntent.getService(context, alarm_id, whc_intent, 0);

        GregorianCalendar calendar = new GregorianCalendar();
        long timeInMillis = calendar.getTimeInMillis();

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake the device; the alarm fires at the next wake after that time has
        // passed.
        alarmMgr .setExact(AlarmManager.RTC, timeInMillis + period, alarmIntent);

        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        Context context = getApplicationContext();

        Intent whc_intent = new Intent(this, NetworkUsageService.class);
        // Built exactly as in onStartCommand, so cancel matches the scheduled alarm.
        alarmIntent = PendingIntent.getService(context, alarm_id, whc_intent, 0);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }

    private void checkNetworkUsage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DatabaseHelper dbhelper = new DatabaseHelper(getApplicationContext(), "network_usage.db", "network_usage_table", DatabaseVariables.NETWORK_USAGE_COLUMNS);
            long [] NUsage;
            // The battery level is read once per run and written into every row.
            BatteryUtils.processforFetchingBatteryValues(getApplicationContext());
            String bat_lvl = ""+BatteryUtils.getBatteryChargelevel();
            for (Package pack : PackageManagerHelper.getPackagesData(getApplicationContext())) { //Loop used for collecting network usage for all Application Packages
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                NetworkStatsMonitor NetMon = new NetworkStatsMonitor(networkStatsManager, PackageManagerHelper.getPackageUid(getApplicationContext(), pack.getPackageName()));
                Calendar setcalendar = new GregorianCalendar();
                long endTime = setcalendar.getTimeInMillis();
                // A 239-minute window ending now; with a two-hour alarm period, consecutive runs
                // cover overlapping time.
                setcalendar.add(Calendar.MINUTE, -239);
                long startTime = setcalendar.getTimeInMillis();

                NUsage = NetMon.getPackageRxTxBytesWifi(startTime, endTime);
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

                // Elements 0 and 1 are formatted as date-times, and elements 2 and 3 are stored as
                // numbers.
                String[] Data_wifi = {pack.getName(), "wifi", dateFormat.format(NUsage[0]), dateFormat.format(NUsage[1]), "" + NUsage[2], "" + NUsage[3], "" + bat_lvl};
                // Rows are written only when element 1 is non-zero.
                if(NUsage[1] != 0) dbhelper.insertData(Data_wifi);
                NUsage = NetMon.getPackageRxTxBytesMobile(getApplicationContext(), startTime, endTime);
                String[] Data_mobile = {pack.getName(), "mobile", dateFormat.format(NUsage[0]), dateFormat.format(NUsage[1]), "" + NUsage[2], "" + NUsage[3], "" + bat_lvl};
                if(NUsage[1] != 0) dbhelper.insertData(Data_mobile);
            }
        }

    }

}
