package de.melverel.diagnostics.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.tests.battery.monitors.UsageStatsMonitor;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/*
 * Service created to call the usage stats monitor every hour
 */
public class UsageStatsService extends Service
{
    // Alarm id for cancelling
    private final int alarm_id = 7770;

    // Period = 60 * 60 * 1000 = 1 hour
    private final int period = 60 * 60 * 1000;

    public static final String PUT_BEG_TIME_IN_MILLIS = "PUT_BEG_TIME_IN_MILLIS";
    /**
     * Key string differs from the constant name; always pass the constant, never the literal.
     */
    public static final String PUT_END_TIME_IN_MILLIS = "PUT_END_DATE_TIME_IN_MILLIS";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Writes one row per entry, then schedules itself again an hour later. Each entry needs at
     * least three elements, or get throws. An empty list writes nothing but still reschedules.
     */
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId )
    {
        /*
        * Database
        */
        // Database usage stats
        DatabaseHelper database = new DatabaseHelper( getApplicationContext(),
                "usage_stats.db", "usage_stats_table",
                DatabaseVariables.USAGE_STATS_COLUMNS);

        // Start getting the context
        Context ctx = getApplicationContext();

        // Get usage stats
        ArrayList<ArrayList<String>> stats = UsageStatsMonitor.getUsageStats(ctx);

        // Go through and put in string array to be able to
        // get inserted in the database
        for ( ArrayList<String> stat : stats )
        {
            // Create a string array with the statistics
            String[] data = new String[]
                    {stat.get(0), stat.get(1), stat.get(2)};

            // Insert into database
            database.insertData(data);
        }

        /*
        * Periodic monitoring
        */
        // Set alarm to associate it to the pending intent
        PendingIntent pendingIntent = PendingIntent.getService(ctx, alarm_id,
                new Intent( this, UsageStatsService.class), 0);

        // Start runtime at this call and get the milliseconds from the Epoch
        GregorianCalendar gc = new GregorianCalendar();
        // The next run is one hour after this point. RTC does not wake the device, so while it
        // sleeps the alarm fires at the next wake. Reusing alarm_id with the same class replaces
        // the previous alarm instead of adding one.
        long time_now = gc.getTimeInMillis();

        // Cast to alarm manager to get the system service associated
        final AlarmManager alarmMgr = (AlarmManager) ctx
                .getSystemService(ALARM_SERVICE);
        // Schedule the next run
        alarmMgr.setExact(AlarmManager.RTC,
                time_now + period, pendingIntent);

        // Keep the service sticky
        return START_STICKY;
    }

    /**
     * Rebuilds the PendingIntent with the same request code and class as onStartCommand so cancel
     * matches the scheduled alarm.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Context ctx = getApplicationContext();
        // Set alarm to associate it to the pending intent
        PendingIntent pendingIntent2 = PendingIntent.getService(ctx, alarm_id,
                new Intent( this, UsageStatsService.class), 0);

        // Cast to alarm manager to get the system service associated
        final AlarmManager alarmMgr = (AlarmManager) ctx
                .getSystemService(ALARM_SERVICE);
        // Cancel the alarm
        alarmMgr.cancel(pendingIntent2);
    }
}
