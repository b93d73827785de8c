package de.melverel.diagnostics.utils.battery;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.tests.battery.BatteryRunningAppsTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Battery related utils.
 */
public class BatteryUtils {

    /**
     * Upper bound on entries collected by updateRunningAppsList.
     */
    private static final int nMaxAppsToShowInList = 100;

    /**
     * Checks if the WiFi is currently enabled.
     *
     * @return true if enabled, otherwise false.
     */
    public static boolean isWiFiEnabled(){
        // Relies on the Diagnostics singleton already holding a context.
        final WifiManager wifiManager = (WifiManager)Diagnostics.get().ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Checks if the GPS is currently enabled.
     *
     * @return true if enabled, otherwise false.
     */
    public static boolean isGPSEnabled() {
        // Any failure, such as a missing location service, is reported as disabled.
        try {
            final LocationManager lm = (LocationManager)Diagnostics.get().ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if Netlocation is currently enabled.
     *
     * @return true if enabled, otherwise false.
     */
    public static boolean isNetlocationEnabled() {
        try {
            final LocationManager lm = (LocationManager)Diagnostics.get().ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if Bluetooth is currently enabled.
     *
     * @return true if enabled, otherwise false.
     */
    public static boolean isBlueToothEnabled() {
        // Prepares a Looper on a thread that has none, and that thread keeps it afterwards; the
        // check avoids the exception from preparing twice.
        if(Looper.myLooper() == null)
            Looper.prepare();
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null on devices without Bluetooth, which counts as disabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Disable WiFi.
     *
     * @return true if action was executed, otherwise false.
     */
    public static boolean disableWiFi() {
        final WifiManager wifiManager = (WifiManager)Diagnostics.get().ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(false);
    }

    /**
     * Disable Bluetooth.
     *
     * @return true if action was executed, otherwise false.
     */
    public static boolean disableBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.disable();
    }

    // attributes and methods for storing current battery information
    private static int nBatteryChargeLevel;
    private static boolean bIscharging;
    private static float fBatteryTemperature;
    private static int nBatteryHealthStatus;

    /**
     * Get and store current battery values.
     *
     * @param ctx the calling Activity context
     */
    public static void processforFetchingBatteryValues(Context ctx){
        // With a null receiver this only reads the sticky battery broadcast, so nothing is
        // registered that would need unregistering.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        setBatteryChargeLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
        detectWhetherMobileIsCharging(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        // The int extra widens to float here; a missing value arrives as -1.
        setBatteryTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        setBatteryHealthStatus(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 1));
    }

    /**
     * Update current battery level.
     *
     * @param nLevel current battery level.
     */
    private static void setBatteryChargeLevel(int nLevel){
        // The raw level is stored as is, not scaled by EXTRA_SCALE; negative values become 0.
        nBatteryChargeLevel = (nLevel < 0 ? 0 : nLevel);
    }

    /**
     * Get current battery level.
     *
     * @return current battery level.
     */
    public static int getBatteryChargelevel(){
        return nBatteryChargeLevel;
    }

    /**
     * Detect current status and update if the mobile is charging.
     *
     * @param indicator current charging status.
     */
    private static void detectWhetherMobileIsCharging(int indicator){
        // Only BATTERY_STATUS_CHARGING counts, so a full battery on the charger reads as not
        // charging.
        bIscharging = (indicator == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /**
     * Returns current status if the mobile is charging.
     *
     * @return true if charging, otherwise false.
     */
    public static boolean isMobileCharging(){
        return bIscharging;
    }

    /**
     * Sets the current battery temperatur.
     *
     * @param nTemperature current battery temperatur.
     */
    private static void setBatteryTemperature(float nTemperature){
        // The extra is in tenths of a degree Celsius, so 253 becomes 25.3; any negative reading,
        // including a real sub-zero one, is stored as -1.
        fBatteryTemperature = (nTemperature < 0.0f ? -1.0f : nTemperature/10.0f);
    }

    /**
     * Returns current battery temperatur.
     *
     * @return current battery temperatur.
     */
    public static float getBatteryTemperature(){
        return fBatteryTemperature;
    }

    /**
     * Sets current battery healthstatus.
     *
     * @param nHealthStatus current healthstatus.
     */
    private static void setBatteryHealthStatus(int nHealthStatus){
        // Negative values are clamped to 0.
        nBatteryHealthStatus = (nHealthStatus < 0 ? 0 : nHealthStatus);
    }

    /**
     * Returns current battery healthstatus.
     *
     * @return current healthstatus.
     */
    public static int getBatteryHealthStatus(){
        return nBatteryHealthStatus;
    }

    //List of the currently running apps
    public static final ArrayList<RunningAppInfo> runningApps = new ArrayList<RunningAppInfo>();

    /**
     * In this helper class, there is an ArrayList containing these objects. They consist of all currently running
     * Android Apps. Their size in the RAM is stored in bytes.
     */
    public static class RunningAppInfo implements Serializable{

        /**
         * Keep this fixed so the serialized form stays compatible.
         */
        private static final long serialVersionUID = 7016586267884205427L;
        /**
         * Holds size of app in bytes
         */
        public long sRAM;
        /**
         * Holds name of the app
         */
        public String sName;
        /**
         * Holds the package name of the app
         */
        public String sPackageName;
    }

    /**
     * Updates the list of Android Apps which are running currently in the phone. It also adds the RAM size information to each of the entries.
     */
    public static void updateRunningAppsList() {
        // Cleared first, so an early failure leaves a partial list rather than stale entries.
        runningApps.clear();
        final PackageManager pm = Diagnostics.get().ctx.getPackageManager();
        final String ourPackageName = Diagnostics.get().ctx.getPackageName();
        final List<OSUtils.PSProcessInfo> psProcesses = OSUtils.getPSProcesses();
        BatteryRunningAppsTestProcedure tmpObj = new BatteryRunningAppsTestProcedure();
        int counterRunningApps = 0;
        for (OSUtils.PSProcessInfo psProc : psProcesses) {
            try {
                ApplicationInfo pkg;
                try {
                    // The process name is treated as a package name, and processes with no
                    // matching installed package are skipped.
                    pkg = pm.getApplicationInfo(psProc.name, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // Exclude ourself, system apps and whitelisted packages.
                if (pkg.packageName.equalsIgnoreCase(ourPackageName) || (OSUtils.isAppSystemApp(pkg.packageName))
                        || tmpObj.whitelistedPackageNames.contains(pkg.packageName.toLowerCase()))
                    continue;
                RunningAppInfo tmpApp = new RunningAppInfo();
                tmpApp.sRAM = OSUtils.getRAMUsedByAppInBytes(psProc.pid);
                tmpApp.sPackageName = pkg.packageName;
                tmpApp.sName = pm.getApplicationLabel(pkg).toString();
                runningApps.add(tmpApp);
                // Only added apps count towards the cap, so skipped processes do not use up slots.
                if(++counterRunningApps >= nMaxAppsToShowInList)
                    break;
            } catch (Exception e) {
                // A failure on one process is logged and the loop moves on to the next.
                Logger.error("RunningAppsTestProcedure", "Error updating list: " + e);
            }
        }
    }

    /**
     * Iterates over the running services. Nothing is collected or stored yet.
     */
    public static void fillRunningServicesList(){
        ActivityManager manager = (ActivityManager) Diagnostics.get().ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1000 services are returned.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);

        for (int i = 0; i < services.size(); i++) {
            ActivityManager.RunningServiceInfo service = services.get(i);
            String className = service.service.getClassName();
            String processName = service.process;
        }
    }

    /**
     * Returns all running Apps as String and concatenates them together.
     *
     * @param onlyNames true if the names should be returned, false if some other information has to be added.
     * @return all running app names or a text with some other information if no apps are running.
     */
    public static String getRunningAppsNames(boolean onlyNames){
        // An empty list gives a localized message rather than an empty string.
        if(BatteryUtils.runningApps.size() == 0)
            return Diagnostics.get().ctx.getString(R.string.TEST_BATTERY_NOAPPS_RUNNING_CURRENTLY);
        String result = "";
        for(int i = 0; i < BatteryUtils.runningApps.size(); ++i){
            // Each entry is "Name," or, when onlyNames is false, "Name#package,".
            result += (onlyNames ? BatteryUtils.runningApps.get(i).sName :
                    BatteryUtils.runningApps.get(i).sName + "#" + BatteryUtils.runningApps.get(i).sPackageName) + ",";
        }
        // Strips the trailing comma, so "A,B," becomes "A,B".
        result = result.substring(0,result.lastIndexOf(","));
        return result;
    }
}
