package de.melverel.diagnostics.tests.battery.monitors;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Which apps and services are running, for the background monitoring.
 */
public class AppMonitor {

    private static final String TAG = "AppMonitor";

    /**
     * Usage stats of this period before now are searched for the last used app.
     */
    private static final long FOREGROUND_WINDOW_MS = 60 * 60 * 1000;

    /**
     * The package of the app in the foreground. From API 22 this is the app used last according
     * to the usage stats (needs usage access); without usage data, or before API 22, it is the
     * first process of foreground importance.
     *
     * @return the package name, "" if none is found
     */
    public static String getForegroundApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm != null) {
                long now = System.currentTimeMillis();
                List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - FOREGROUND_WINDOW_MS, now);
                UsageStats lastUsed = null;
                if (stats != null) {
                    for (UsageStats stat : stats) {
                        if (lastUsed == null || stat.getLastTimeUsed() > lastUsed.getLastTimeUsed())
                            lastUsed = stat;
                    }
                }
                if (lastUsed != null)
                    return lastUsed.getPackageName();
            }
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return (process.pkgList != null && process.pkgList.length > 0) ? process.pkgList[0] : process.processName;
                }
            }
        }
        return "";
    }

    /**
     * Logs the running services (class and process). From API 26 only the app's own services are
     * visible.
     */
    public static void getAllRunningServices(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return;
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return;
        for (ActivityManager.RunningServiceInfo service : services) {
            Log.d(TAG, "Running service: " + service.service.getClassName() + " in process " + service.process);
        }
    }
}
