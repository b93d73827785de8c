package de.melverel.diagnostics.tests.battery.monitors;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground time per app over the last hour, the period of UsageStatsService.
 */
public class UsageStatsMonitor {

    private static final long PERIOD_MS = 60 * 60 * 1000;

    /**
     * One entry per app used in the last hour: package name, foreground time in ms, and the
     * current battery level in percent. Needs usage access; without it, or before API 22, the
     * list is empty.
     */
    public static ArrayList<ArrayList<String>> getUsageStats(Context context) {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return result;

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null)
            return result;

        long now = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - PERIOD_MS, now);
        if (stats == null)
            return result;

        String batteryLevel = "" + (int) (BatteryMonitor.getBatteryLevel(context) * 100.0f);
        for (UsageStats stat : stats) {
            if (stat.getTotalTimeInForeground() <= 0)
                continue;
            ArrayList<String> row = new ArrayList<String>();
            row.add(stat.getPackageName());
            row.add("" + stat.getTotalTimeInForeground());
            row.add(batteryLevel);
            result.add(row);
        }
        return result;
    }
}
