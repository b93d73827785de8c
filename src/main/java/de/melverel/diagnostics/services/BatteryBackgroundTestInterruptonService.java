/*
 * Stops periodic battery monitoring. Each handled intent clears
 * MonitoringStatus.PERIODIC_MONITORING and asks PeriodicMonitoringService to stop. It is started
 * by the low-battery receiver and by the exact alarm armed when power connects.
 */
package de.melverel.diagnostics.services;

import android.app.IntentService;
import android.content.Intent;

import de.melverel.diagnostics.tests.battery.monitors.MonitoringStatus;

public class BatteryBackgroundTestInterruptonService extends IntentService {

    public static final String BATTERY_INTERRUPT_ACTION = "cde.melverel.aftersales.broadcast.activity.BATTERY_MONITORING_INTERRUPT";

    public BatteryBackgroundTestInterruptonService() {
        super("BatteryInterruptionService");
    }

    public BatteryBackgroundTestInterruptonService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resetting the flag to 0 is what later lets the power-disconnect handler start monitoring
        // again.
        MonitoringStatus.PERIODIC_MONITORING = 0;
        //Destroy Periodic Monitoring Service
        Intent background_monitor_destroy_intent = new Intent(this, PeriodicMonitoringService.class);
        stopService(background_monitor_destroy_intent);
    }
}
