package de.melverel.diagnostics.tests.battery.monitors;

/**
 * Process-wide switches of the background battery monitoring: 1 = running, 0 = off.
 */
public class MonitoringStatus {

    /**
     * Periodic sampling by PeriodicMonitoringService.
     */
    public static int PERIODIC_MONITORING = 0;

    /**
     * Recording of the charge gained between plugging and unplugging the charger.
     */
    public static int CYCLE_MONITORING = 0;
}
