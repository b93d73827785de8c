/*
 * Names four SQLite databases, their tables and their column lists, meant to be passed together
 * into DatabaseHelper. The first entry of each column array, "ID", becomes the autoincrement key,
 * so callers supply values for the remaining names in order.
 */
package de.melverel.diagnostics.databases;

public class DatabaseVariables {
    public static final String CLOCK_CYCLE_DB                   = "clock_cycle.db";
    public static final String CLOCK_CYCLE_TABLE                = "clock_cycle_table";
    public static final String NETWORK_USAGE_DB                 = "network_usage.db";
    public static final String NETWORK_USAGE_TABLE              = "network_usage_table";
    public static final String PERIODIC_MONITORING_DB           = "periodic_monitoring.db";
    public static final String PERIODIC_MONITORING_TABLE        = "periodic_monitoring_table";
    public static final String USAGE_STATS_DB                   = "usage_stats.db";
    public static final String USAGE_STATS_TABLE                = "usage_stats_table";

    /**
     * Insertion takes 2 values: starting time, then battery level.
     */
    public static final String[] CLOCK_CYCLE_COLUMNS = new String[]{
            "ID",
            "STARTING_TIME",
            "BATTERY_LEVEL",
    };
    /**
     * Insertion takes 7 values, package name through battery level.
     */
    public static final String[] NETWORK_USAGE_COLUMNS = new String[]{
            "ID",
            "PACKAGE_NAME",
            "CONNECTION_TYPE",
            "START_TIME_STAMP",
            "END_TIME_STAMP",
            "RX",
            "TX",
            "BATTERY_LEVEL",
    };
    /**
     * Insertion takes 9 values, from time stamp to battery level.
     */
    public static final String[] PERIODIC_MONITORING_COLUMNS = new String[]{
            "ID",
            "TIME_STAMP",
            "FOREGROUND_APP",
            "TEMPERATURE",
            "SCREEN_STATUS",
            "SCREEN_BRIGHTNESS",
            "GPS_STATUS",
            "WIFI_STATUS",
            "MOBILE_STATUS",
            "BATTERY_LEVEL",
    };
    /**
     * Insertion takes 3 values: package name, duration, battery level.
     */
    public static final String[] USAGE_STATS_COLUMNS = new String[]{
            "ID",
            "PACKAGE_NAME",
            "DURATION",
            "BATTERY_LEVEL",
    };

}
