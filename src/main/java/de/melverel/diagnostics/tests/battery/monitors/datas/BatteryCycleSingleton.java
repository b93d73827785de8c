package de.melverel.diagnostics.tests.battery.monitors.datas;

/**
 * Holds the battery cycle data of the process, shared by BatteryBackgroundTestProcedure and
 * PowerConnectionReceiver.
 */
public class BatteryCycleSingleton {

    private static final BatteryCycleSingleton INSTANCE = new BatteryCycleSingleton();

    private BatteryCycleData batteryCycleData = new BatteryCycleData(0, 0f);

    private BatteryCycleSingleton() {}

    public static BatteryCycleSingleton getInstance() {
        return INSTANCE;
    }

    public synchronized BatteryCycleData getBatteryCycleData() {
        return batteryCycleData;
    }

    public synchronized void setBatteryCycleData(long starting_time, float battery_cycle) {
        batteryCycleData = new BatteryCycleData(starting_time, battery_cycle);
    }
}
