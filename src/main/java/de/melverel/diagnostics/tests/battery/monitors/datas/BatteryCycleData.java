package de.melverel.diagnostics.tests.battery.monitors.datas;

/**
 * The start of a charging cycle: when the charger was plugged in first and the battery level
 * (0 to 1) at the last plug-in.
 */
public class BatteryCycleData {

    private long starting_time;
    private float battery_cycle;

    public BatteryCycleData(long starting_time, float battery_cycle) {
        this.starting_time = starting_time;
        this.battery_cycle = battery_cycle;
    }

    /**
     * @return the time in ms, 0 if no cycle has been recorded
     */
    public long getStarting_time() {
        return starting_time;
    }

    public float getBattery_cycle() {
        return battery_cycle;
    }
}
