package de.melverel.diagnostics.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.notification.NotificationGenerator;
import de.melverel.diagnostics.tests.battery.monitors.AppMonitor;
import de.melverel.diagnostics.tests.battery.monitors.BatteryMonitor;
import de.melverel.diagnostics.tests.battery.monitors.ScreenMonitor;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.util.GregorianCalendar;

/*
 * This class is responsible for running the periodic monitoring process
 * A notification is created and the values that need to be tested are gathered and stored in a sqlite database
 * The monitoring with a periodic monitoring rate is done with the help of AlarmManager and PendingIntent which is a pattern used
 */
public class PeriodicMonitoringService extends Service
{
    // Id for the notification that should be constant so it won't be changed with multiple running services
    private static int FOREGROUND_ID = 1366638;

    // Alarm id for cancelling
    private final int alarm_id = 7772;

    // Period = 10 * 1000 = 10 s
    public static final int period = 10 * 1000;

    private final String TAG = "MonitoringPeriodically";

    /**
     * Started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Each call takes one sample, writes it as a row and schedules the next call 10 s later, so
     * the alarm chain is what keeps the monitoring going.
     */
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId )
    {
        /*
         * GUI
         */
        PendingIntent intent_ = null;

        // Get the values set in the intent
        String classPath = intent.getStringExtra("CLASS_PATH");

        // If content is available, it means that the class is present, the path is correct, so it's a class
        if ( classPath != null )
        {

            // The notification opens an activity only when CLASS_PATH names a loadable class; with
            // no CLASS_PATH, intent_ stays null and the notification opens nothing.
            Intent notificationIntent = null;
            try
            {
                // Get the class to go the activity associated
                notificationIntent = new Intent(this, Class.forName(classPath));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_ = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            }

            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
                intent_ = PendingIntent.getActivity(this, 0, null, PendingIntent.FLAG_IMMUTABLE);

            }
        }

        // Set notification for Android
        Notification notification = NotificationGenerator.GetNotification( getApplicationContext(), "Battery Background Test", "Test running", intent_);
        // Start the service in the foreground so it won't be stopped ( it can be stopped only by the system if it runs out of memory )
        startForeground(FOREGROUND_ID, notification );


        /*
         * DATA GENERATED FROM MONITORING
         */
        Context ctx=getApplicationContext();
        // The values below are collected as strings because they are stored as one row of text
        // columns.
        String app = AppMonitor.getForegroundApp(ctx );
        Log.d(TAG, "Current App in foreground is: " + app);

        AppMonitor.getAllRunningServices(ctx);

        // Get the temperature
        String temperature = ""+ BatteryUtils.getBatteryTemperature();
        Log.d( TAG, "Temperature: " + temperature );
        //Get the screen status
        String screen_status= ScreenMonitor.getScreenStatus(ctx);
        Log.d( TAG, "Screen State: " + screen_status);

        //Get Screen Brightness level
        String brightness_level=ScreenMonitor.getScreenBrightness(ctx);
        Log.d(TAG, "Screen Brightness: "+ brightness_level );

        String gps;
        if(BatteryUtils.isGPSEnabled())
            gps="on";
        else
            gps="off";
        Log.d(TAG,"Gps Status: "+ gps );
        String wifi;
        //Get wifi status
        if(NetworkUtils.isWifiConnectedOrConnecting(ctx))
            wifi="on";
        else
            wifi="off";
        Log.d(TAG, "Wifi Status: "+ wifi ); //on means connected or connecting and off otherwise

        //Get mobile data connection status
        String data;
        if(NetworkUtils.isMobileDataConnected(ctx))
            data="on";
        else
            data="off";
        Log.d(TAG, "Mobile Status: "+ data);

        //Get battery level
        int batteryLevel=(int)(Float.parseFloat(""+BatteryMonitor.getBatteryLevel(ctx))*100.0f);
        // getBatteryLevel gives a fraction that is scaled and truncated, so "0.809" is stored as
        // 80.
        Log.d(TAG, "Battery Level: "+ batteryLevel); // it will in percentage. 80 means 80%


        /*
         * SQLITE DATABASE
         */
        // Write to sqlite database
        // Get the calendar instance and the time in milliseconds to do the time that is when the database row is added
        GregorianCalendar gc = new GregorianCalendar();
        // Milliseconds since the Epoch; this timestamp is the first column of the row.
        long time_now = gc.getTimeInMillis();

        // Row values in column order
        String[] monitoring_data = new String[]
                { "" + time_now, app, temperature, screen_status, brightness_level, gps, wifi, data, "" + batteryLevel };

                // The helper is opened for this one insert and closed right after, so no handle is
                // kept between runs.
                DatabaseHelper database = new DatabaseHelper( ctx, "periodic_monitoring.db",
                        "periodic_monitoring_table", DatabaseVariables.PERIODIC_MONITORING_COLUMNS);

        database.insertData(monitoring_data);

        database.close();


        /*
         * PERIODIC MONITORING
         */
        // Set alarm to associate it to the pending intent
        PendingIntent pendingIntent2 = PendingIntent.getService(ctx, alarm_id,
                new Intent( ctx, PeriodicMonitoringService.class), PendingIntent.FLAG_IMMUTABLE);

        // Start runtime at this call and get the milliseconds from the Epoch
        gc = new GregorianCalendar();
        // The time is read again after the database write, so the next run is 10 s after this
        // point, not after the sample timestamp. With a 50 ms write, a sample at T is followed by
        // an alarm at T + 10 050 ms.
        time_now = gc.getTimeInMillis();

        // Cast to alarm manager to get the system service associated
        final AlarmManager alarmMgr = (AlarmManager) ctx
                .getSystemService(ALARM_SERVICE);
        // Schedule the next run
        alarmMgr.setExact(AlarmManager.RTC,
                time_now + period , pendingIntent2);

        // Always return sticky since to keep running between actions and only be stopped by user
        return START_STICKY;
    }

    /**
     * Leaves the foreground state and cancels the pending alarm so no further run is scheduled.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stop the service from being in foreground
        stopForeground(true);

        // Stop the service because no more tasks
        stopSelf();
        // Same request code and same target class as in onStartCommand, so this PendingIntent
        // matches the scheduled one and cancel removes it. The context used to build the Intent
        // does not affect the match.
        Context ctx=getApplicationContext();
        // Set alarm to associate it to the pending intent
        PendingIntent pendingIntent2 = PendingIntent.getService(ctx, alarm_id,
                new Intent( this, PeriodicMonitoringService.class), PendingIntent.FLAG_IMMUTABLE);

        // Cast to alarm manager to get the system service associated
        final AlarmManager alarmMgr = (AlarmManager) ctx
                .getSystemService(ALARM_SERVICE);
        // Cancel the alarm
        alarmMgr.cancel(pendingIntent2);
    }
}
