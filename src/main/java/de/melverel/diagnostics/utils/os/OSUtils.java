/*
 * Gathers device and OS facts for a diagnostics engine through static helpers: package manager
 * lookups, parsing of /proc files and `ps` output, Build fields, system settings, external storage
 * paths, and a blocking location request. Most helpers read the shared application context from
 * Diagnostics.get().ctx, so the diagnostics engine must be set up before they are called; a few
 * take a Context argument instead. The location request combines a listener that writes into a
 * one-element array guarded by that array's monitor, registration posted to a caller-supplied
 * Handler, and a one-second polling loop on the calling thread. Location failures are thrown as
 * LocationException subclasses, each carrying a numeric error code.
 */
package de.melverel.diagnostics.utils.os;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

//OS utilities class
public class OSUtils
{


    /**
     * Check if the application is installed on the device without launching the launch activity.
     */
    public static boolean isApplicationInstalled(String packageName)
    {
        PackageManager pm = Diagnostics.get().ctx.getPackageManager();
        // getApplicationInfo throws NameNotFoundException for an unknown package; the broad catch
        // turns that, and any other failure, into false.
        try
        {
            pm.getApplicationInfo(packageName, 0);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Opens the secret menu on your phone.
     * This MUST ONLY be used for diagnostics purposes!
     */
    public static void showPhoneDetails()
    {
        // Fires a broadcast for the secret-code action and returns nothing; whether any receiver
        // reacts to it depends on what is installed on the device.
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4636"));
        Diagnostics.get().ctx.sendBroadcast(intent);
    }

    /**
     * Returns true if the device is determined to be an emulator.
     */
    public static boolean isEmulator()
    {
        // Heuristic only: a match on any single Build field is enough, except BRAND and DEVICE,
        // which must both start with "generic" to count.
        return  Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Takes one snapshot of the aggregate CPU time counters. /proc/stat counters are cumulative
     * since boot, so a usage ratio needs the difference between two snapshots taken some time
     * apart.
     */
    public static CPUUsage getCPUUsage() throws Exception
    {
        CPUUsage u = new CPUUsage();

        String sFirstLine;
        String sLines[];

        // Skim first line of stats file
        RandomAccessFile file = new RandomAccessFile("/proc/stat", "r");
        file.seek(0);
        // Only the first line is read, which in /proc/stat is the aggregate "cpu" line that sums
        // all cores.
        sFirstLine = file.readLine();
        file.close();

        // Split the line at spaces; the first element must be "cpu", the remaining ones are time counters.
        sLines =  sFirstLine.split( "[ ]+" );

        // The regex "[ ]+" collapses runs of spaces, so "cpu  100 20 30 400 5" splits into 6
        // tokens rather than producing an empty token after "cpu". At least 5 tokens are needed so
        // that index 4 exists.
        if( sLines.length < 5 )
            throw new RuntimeException( "/proc/stat is corrupt. It's first line must have at least 5 components but instead has " + sLines.length +". First line in file is: \n"+sFirstLine );
        if( !"cpu".equals( sLines[0] ) )
            throw new RuntimeException( "/proc/stat is corrupt. It should start with 'cpu' but instead starts with " + sLines[0] );
        // Index 4 is the idle counter, after user, nice and system. The total sums every counter
        // from index 1, so for "cpu 100 20 30 400 5" idle is 400 and total is 100+20+30+400+5 =
        // 555.
        u.nIdleMsec = Long.parseLong( sLines[ 4 ] );
        u.nTotalMsec = 0;
        for( int i = 1; i < sLines.length; i++ )
            u.nTotalMsec+= Long.parseLong( sLines[ i ] );

        return u;
    }

    /**
     * Parses /proc/cpuinfo into a flat map. /proc/cpuinfo repeats keys once per core, and
     * HashMap.put overwrites, so each key ends up with its last occurrence in the file.
     */
    public static Map<String,String> getCPUInfo() throws IOException
    {
        Map<String,String> map = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String line = null;
        while ((line = br.readLine()) != null) {
            // split drops trailing empty strings, so a line like "flags:" yields a single element
            // and is skipped, as are lines with no colon. Anything after a second colon is ignored
            // because only t[1] is kept.
            String[] t = line.split(":");
            if (t.length > 1)
            {
                // Example: "model name\t: ARMv7  rev 1" gives key "model name", which becomes
                // "model_name", is renamed to "cpu_model", and gets the value "ARMv7 rev 1" once
                // whitespace runs are collapsed.
                String k = t[0].trim().replace(" ","_");
                if (k.equals("model_name")) {
                    k = "cpu_model";
                }

                String v = t[1].trim();
                if (k.equals("cpu_model")) {
                    v = v.replaceAll("\\s+"," ");
                }
                map.put(k,v);
            }
        }
        br.close();

        return map;
    }

    // @param front: front (true) or rear (false) side camera
    // @return a float with Mp or -1.0f if camera was not found
    public static float getCameraResolutionInMp(boolean front)
    {
        // Uses the legacy android.hardware.Camera API. Each camera facing the requested way is
        // opened in turn, and Camera.open throws if the camera is unavailable, so that exception
        // reaches the caller.
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();

        // mp keeps the largest pixel count over every matching camera, not just the first one
        // found. mpfinal is recomputed only when a new maximum appears, and stays -1.0f if no
        // camera matches.
        long mp = -1;
        float mpfinal = -1.0f;
        // choose the camera for check
        for (int i = 0; i < numberOfCameras; i++)
        {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, info);

            // skip camera if not true
            if (!front &&  info.facing != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) continue;
            if (front &&  info.facing != android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) continue;

            android.hardware.Camera mCamera = android.hardware.Camera.open(i);
            android.hardware.Camera.Parameters params = mCamera.getParameters();

            for (int j = 0; j < params.getSupportedPictureSizes().size(); j++)
            {

                long pixels = params.getSupportedPictureSizes().get(j).width * params.getSupportedPictureSizes().get(j).height;
                // Example: a 4000x3000 picture size gives 12,000,000 pixels, and 12,000,000 /
                // 1,024,000 ≈ 11.72.
                if (pixels > mp) {
                    mp = pixels;
                    mpfinal = (float)mp / 1024000.0f;  // 1 Mp == 1024 x 1000
                }

            }

            // Each opened camera is released before the next one is opened, so the device camera
            // stays usable afterwards.
            mCamera.release();
        }

        return mpfinal;
    }

    /**
     * @param packagePath the file path to the package.
     * @return app size in bytes or zero if the file is not found.
     */
    public static long getAppInstalledSizeInBytes(String packagePath)
    {
        // Measures only the single file at the path, for example an app's APK at its sourceDir. A
        // missing path yields 0.
        long appInstalledSizeInBytes = 0;
        File file = new File(packagePath);
        if (file.exists())
        {
            appInstalledSizeInBytes += file.length();
        }
        return appInstalledSizeInBytes;
    }

    /**
     *
     * @return true if the device is rooted, false otherwise.
     */
    public static boolean isDeviceRooted()
    {
        // Root is judged solely by whether a file named "su" exists in one of the fixed
        // directories checked by findBinary.
        boolean isRooted = findBinary("su");
        return isRooted;
    }

    /**
     * used in {@link #isDeviceRooted() isDeviceRooted()} method to try to find the SU binary file on the device.
     *
     * @param binaryName Use "su" for detecting SU binary file.
     * @return true if the binary is found, false if not.
     */
    public static boolean findBinary(String binaryName)
    {
        boolean found = false;
        // Directories are checked in this order, and the search stops at the first hit. Only
        // existence is tested, not whether the file can be executed.
        String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        for (String where : places)
        {
            if (new File(where + binaryName).exists())
            {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isAppSystemApp(String packageName) throws PackageManager.NameNotFoundException
    {
        // Throws NameNotFoundException for an unknown package rather than returning false.
        ApplicationInfo app = Diagnostics.get().ctx.getPackageManager().getApplicationInfo(packageName, 0);
        // Either criterion makes an app count as a system app. For example, sourceDir
        // "/system/priv-app/X/X.apk" returns true even without FLAG_SYSTEM, while
        // "/data/app/x-1/base.apk" returns false unless the flag is set.
        if( (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0	)
            return true;

        // apps installed outside "/data/app/" are treated as system apps
        if( !app.sourceDir.startsWith( "/data/app/" ) )
            return true;
        else
            return false;
    }

    // @param int pid
    // @return app PRIVATE RAM in bytes
    public static long getRAMUsedByAppInBytes(int pid) throws Exception
    {
        // Asks for memory info for exactly one pid and reads the first result.
        ActivityManager am = (ActivityManager) Diagnostics.get().ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int pids[] = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
        // getTotalPrivateDirty reports kB; the 1024L long literal makes the multiplication happen
        // in long arithmetic. For example, 20480 kB becomes 20,971,520 bytes.
        return memoryInfoArray[0].getTotalPrivateDirty()*1024L;
    }

    // @brief when package is installed on SD
    public static boolean isAppInstalledOnSD(String packageName, Context appContext) throws Exception
    {
        // Classifies the app by sourceDir prefix. The primary external storage root, /mnt/sdcard/
        // and /mnt/asec/ give true; /data/ gives false; any other prefix throws. An unknown
        // package raises NameNotFoundException from getPackageInfo.
        ApplicationInfo appInfo = appContext.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
        String sourceDir  = appInfo.sourceDir;

        if( sourceDir.startsWith( Environment.getExternalStorageDirectory().getPath() ) ||
                sourceDir.startsWith( "/mnt/sdcard/" ) ||
                sourceDir.startsWith( "/mnt/asec/" ) )
        {
            Logger.dbg( OSUtils.LOG_TAG, "app on external storage" );

            return true;
        }
        else if( sourceDir.startsWith( "/data/" ) )
            return false;
        throw new RuntimeException("Unusual files directory on the device: " + sourceDir + ". This device is probably not supported");
    }

    static public int getDip(Context ctx, float dip)
    {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

        // Converts dp to pixels by scaling with densityDpi / 160 (DENSITY_DEFAULT). For example,
        // 16 dip at 480 dpi gives 16 × 3 = 48. The int cast truncates, so 1 dip at 120 dpi (0.75)
        // becomes 0.
        return (int) (dip * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getResId(String variableName, Class<?> c)
    {
        int resId = 0;
        try {
            // First tries reflection on a static int field of c, such as a generated R inner
            // class. Passing the Field itself as the receiver works because getInt ignores the
            // object argument for static fields.
            Field idField = c.getDeclaredField(variableName);
            resId = idField.getInt(idField);
        } catch (Exception e) { // maybe resource does not exist
            // The fallback uses c's simple name as the resource type, so a class named "drawable"
            // looks up type "drawable" in the app's package. If this also fails, the method logs
            // the error and returns 0.
            Resources r = Diagnostics.get().ctx.getResources();
            resId = r.getIdentifier(variableName, c.getSimpleName(), Diagnostics.get().ctx.getPackageName());
            if (resId <= 0) {
                Logger.error( e.toString(), "No resource found with name " + variableName);
            }
        }

        return resId;
    }

    static public boolean getPasswordActiveState()
    {
        // A missing setting is read as 1, so "show password" is reported as on by default.
        if(	android.provider.Settings.System.getInt(
                Diagnostics.get().ctx.getContentResolver(),
                android.provider.Settings.System.TEXT_SHOW_PASSWORD, 1) == 1
                ) return true;

        return false;
    }

    static public boolean getUSBDebuggingState()
    {
        // A missing ADB setting is read as 0, so USB debugging is reported as off by default.
        if(	android.provider.Settings.Secure.getInt(
                Diagnostics.get().ctx.getContentResolver(),
                android.provider.Settings.Secure.ADB_ENABLED, 0) == 1
                ) return true;

        return false;
    }

    static public boolean getUnknownAppState() throws android.provider.Settings.SettingNotFoundException
    {
        // The two-argument getInt has no default and throws SettingNotFoundException when the
        // setting is absent; this method passes that exception on to the caller.
        if(android.provider.Settings.Secure.getInt(
                Diagnostics.get().ctx.getContentResolver(),
                android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS) == 1
                ) return true;

        return false;
    }

    static public boolean getVerifyAppsState()
    {
        // Reads the setting by its literal key, and treats a missing value as 1, so verification
        // is reported as on by default.
        int result = android.provider.Settings.Secure.getInt(Diagnostics.get().ctx.getContentResolver(),
                "package_verifier_enable", // Settings.Global.PACKAGE_VERIFIER_ENABLED
                1);

        if(result == 1) return true;

        return false;
    }

    static public boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Looks for a removable SD card path through layered fallbacks. It first tries the
     * app-specific directories from getExternalFilesDirs, then the EXTERNAL_STORAGE and
     * secondary-storage environment variables, then a list of known mount points. It returns an
     * empty string when nothing is found or when the result equals the primary external storage.
     */
    public static String getExternalStoragePath()
    {

        File[] app_specific_sd_paths = null;
        // getExternalFilesDirs is available from API 19 (KitKat), so the app-specific lookup is
        // only attempted there, and only when the diagnostics engine has been set up.
        if (Diagnostics.get()!=null & isKikat()) {
            app_specific_sd_paths = Diagnostics.get().ctx.getExternalFilesDirs(null);
        }

        // Known mount points of external SD cards
        String[] possibleSDcardPaths = {	"/storage/sdcard1/",
                "/mnt/ext_card/",
                "/mnt/extSdCard/",
                "/storage/extsdcard/",
                "/mnt/extsdcard/",
                "/storage/extSdCard/",
                "/mnt/external_sd/",
                "/storage/MicroSD/",
                "/storage/external_SD/",
                "/storage/ext_sd/",
                "/storage/removable/sdcard1/",
                "/mnt/sdcard/external_sd/",
                "/storage/ext_sd/",
                "/mnt/emmc/",
                "/data/sdext/",
                "/sdcard/sd/"
        };

        // try to use newer API
        if(app_specific_sd_paths != null)
        {
            // Take the first path outside the default external storage
            for (File f : app_specific_sd_paths) {
                if (f != null) Logger.dbg( "WTGOSUtils", "£££ path: " + f.getAbsolutePath() +
                        " default ext. storage: " +
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                // Entries may be null when a storage volume is unavailable. A path containing the
                // primary storage path is treated as primary and skipped. A hit returns the
                // app-specific directory on that volume, not the volume root.
                if (f != null && !f.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    // Assume it is the correct sd card external path, then return
                    return f.getAbsolutePath();
                }
            }
        }

        String path = "";
        String path2 = "";
        if (System.getenv("EXTERNAL_STORAGE") != null) {

            // Automatically get the External SD card path
            path = System.getenv("EXTERNAL_STORAGE");

            // If the path is /storage/emulated/legacy, replace it with /storage/emulated/0, as this is a reference to itself.
            if(path.equals("/storage/emulated/legacy"))
                path = "/storage/emulated/0";
        }

        // Secondary path priority: EXTERNAL_STORAGE2, then the first entry of the colon-separated
        // SECONDARY_STORAGE list, then the first known mount point that exists.
        if (System.getenv("EXTERNAL_STORAGE2") != null) {
            path2 = System.getenv("EXTERNAL_STORAGE2");
        } else if (System.getenv("SECONDARY_STORAGE") != null) {
            // Try a different way
            path2 = System.getenv("SECONDARY_STORAGE").split(":")[0];
        } else {
            // Probing follows array order, and a directory counts if it exists, whether or not a
            // card is actually mounted there.
            for (String sdpath : possibleSDcardPaths) {
                File check = new File(sdpath);
                if (check.exists()) {
                    path2 = sdpath;
                    break;
                }
            }
        }

        // Prefer the secondary path unless it is empty and the primary one is under "mnt"
        if( !path2.equals("") || !path.contains("mnt") )
        {
            // Examples: with path2 "" and path "/mnt/sdcard", the condition is false and
            // "/mnt/sdcard" is kept. With path2 "" and path "/storage/emulated/0", path becomes
            // "". Any non-empty path2 replaces path.
            path = path2;
        }

        // The default external storage is not a secondary SD card
        if( Environment.getExternalStorageDirectory().getAbsolutePath().equals(path))
            return "";

        // Besides an app-specific directory returned earlier, the result is a secondary path, an
        // EXTERNAL_STORAGE value under "mnt" that differs from the primary storage, or an empty
        // string.
        return path;
    }

    public static boolean isKikat()
    {
        // true on KitKat (API 19) and later
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    static public Intent getIntentFromStringName(Context context, String name)
    {
        Class<?> classToStart = null;
        try {
            // The class is loaded by its fully qualified name; an unknown class name makes the
            // method return null instead of an Intent.
            if (name != null) classToStart = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }

        Intent intent = new Intent(context, classToStart);
        if (context instanceof Activity)
        {
            intent = new Intent((Activity)context, classToStart);
        }

        return intent;
    }
    static private final String LOG_TAG = "OS Utils: ";  // only 23 chars allowed

    /**
     * Holds one row of `ps` output, with fields in the column order used by getPSProcesses. Only
     * user, pid, pc, stat and name are public; the other fields are visible only inside this
     * package.
     */
    public static class PSProcessInfo
    {
        public String	user;
        public int		pid;
        int				ppid;
        long			vsize;
        long			rss;
        String			wchan;
        public long		pc;
        public String	stat;
        public String	name;
    }

    /**
     * Runs the `ps` command and parses each line after the header, split on whitespace, into at
     * least eight fixed-position columns. Rows are added only after every field has parsed. An
     * IOException or NumberFormatException stops parsing but keeps the rows read so far, so the
     * result may be partial or empty.
     */
    public static List<PSProcessInfo> getPSProcesses() {

        List<PSProcessInfo> arlItems = new ArrayList<PSProcessInfo>();
        Process process = null;
        Scanner lines = null;

        try {
            process = Runtime.getRuntime().exec( "ps" );
            lines = new Scanner( process.getInputStream() );

            // skip first labels line
            String line = lines.nextLine();

            for ( ; lines.hasNextLine() ; ) {

                line = lines.nextLine().trim();

                String parts[] = line.split("\\s+");
                PSProcessInfo ps = new PSProcessInfo();

                ps.user			= parts[ 0 ];
                ps.pid			= Integer.parseInt( parts[ 1 ] );
                ps.ppid			= Integer.parseInt( parts[ 2 ] );
                ps.vsize		= Long.parseLong( parts[ 3 ] );
                ps.rss			= Long.parseLong( parts[ 4 ] );
                ps.wchan		= parts[ 5 ];
                ps.pc			= TextUtils.isDigitsOnly(parts[ 6 ]) ? Long.parseLong( parts[ 6 ] ) : 0;		// non-numeric values fall back to 0
                ps.stat			= parts[ 7 ];
                // The name column is optional; a row with only eight columns gets an empty name.
                ps.name			= parts.length >= 9 ? parts[ 8 ] : "";

                arlItems.add( ps );
            }
        } catch (IOException e) {
            Log.e("psinfo", "ps failed", e);
        }
        catch (NumberFormatException e) {
            Log.e("psinfo", "ps number parse failed", e);
        }
        finally {
            // Runs on success and on the caught failures alike, closing the output reader and
            // ending the child process.
            if (lines != null) lines.close();
            if (process != null) process.destroy();
        }

        return arlItems;
    }

    /**
     * Unchecked, so doBlockingLocationRequest can throw it without a throws clause. The shown
     * paths throw code 1 on interruption, 2 on timeout, 3 when permission is missing and 4 when no
     * usable provider is found.
     */
    public abstract static class LocationException extends RuntimeException
    {
        abstract public int getErrorCode();
    }

    private static class LocationUnsupportedException extends LocationException
    {
        @Override public int getErrorCode() { return -1; }
    }

    private static class LocationGenericException extends LocationException
    {
        @Override public int getErrorCode() { return 1; }
    }

    private static class LocationTimeoutException extends LocationException
    {
        @Override public int getErrorCode() { return 2; }
    }

    private static class LocationPermissionException extends LocationException
    {
        @Override public int getErrorCode() { return 3; }
    }

    private static class LocationDisabledException extends LocationException
    {
        @Override public int getErrorCode() { return 4; }
    }

    private static Location readFix(Location[] loc)
    {
        // Locks the same array that the listener writes under, so the polling thread sees a fix
        // stored from the handler's thread.
        synchronized (loc) {
            return loc[0];
        }
    }

    private static void removeUpdatesOnHandler(Handler handler, final LocationManager locationManager, final LocationListener listener)
    {
        // Posted so that it runs after the registration posted earlier to the same handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Called on every exit after registration except a received fix, which removes the
                // listener directly.
                locationManager.removeUpdates(listener);
            }
        });
    }

    /**
     * Waits up to the given number of seconds for a location fix.
     *
     * @return null if diagnostics is not initialised or context is null, otherwise the Location object;
     * failures are reported by a LocationException
     */
    public static Location doBlockingLocationRequest(final Context context, final Handler handler, final int tries, final boolean requestPermission )	throws LocationException
    {
        // tries is the number of one-second waits. This method must not run on the handler's own
        // thread: the posted registration could not run while that thread sleeps, so no fix would
        // arrive and the call would time out.
        if (Diagnostics.get() == null || context == null)
            return null;

        // The one-element array gives the anonymous listener a mutable slot it can capture, and
        // also serves as the lock for that slot.
        final Location[] loc = new Location[]{null};

        // The flag only controls an early check. When it is true and fine location is not granted,
        // LocationPermissionException (code 3) is thrown before anything is registered; no
        // permission dialog is shown.
        if ( requestPermission ) {
            if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new LocationPermissionException();
        }

        final LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
// Called when a new location is found by the location provider.
                synchronized (loc) { loc[0] = location; }
                // After storing the new fix, the listener compares it with the last known fix from
                // the network provider if enabled, otherwise GPS. Accuracy is a radius in metres,
                // so smaller is better.
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                Location cachedLoc = null;
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    cachedLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    cachedLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (cachedLoc != null) {
                    // Example: new 50 m vs cached 20 m gives cmp 30, so the cached fix wins. The
                    // int cast truncates, so 20.4 vs 20.0 gives 0 and the new fix is kept.
                    int cmp = (int) (location.getAccuracy() - cachedLoc.getAccuracy());
                    if (cmp > 0) // cached one is more accurate
                    {
                        Logger.dbg("@@@@ Received onLocationChanged - last known location is more accurate");
                        synchronized (loc) { loc[0] = cachedLoc; }
                    }
                }

                Logger.dbg("@@@@ Received onLocationChanged");
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Below API 23 the network provider is always chosen, even when it is disabled, and
        // Context.checkSelfPermission is never reached on those versions. On newer versions,
        // network needs the permission, an enabled provider and connectivity; otherwise GPS needs
        // the permission and an enabled provider; otherwise code 4 is thrown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION )== PackageManager.PERMISSION_GRANTED && isNetworkEnabled && NetworkUtils.isOnline(context))) {
            Logger.dbg("@@@@ getting location from Network");
            // Registration is posted so that listener callbacks arrive on the handler's looper. A
            // minimum time and distance of 0 request every available update.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    } catch (IllegalArgumentException ex) {
                        Logger.dbg("network location provider does not exist");
                    }
                }
            });
        } else if (context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION )== PackageManager.PERMISSION_GRANTED && isGPSEnabled) {
            Logger.dbg("@@@@ getting location from GPS");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An IllegalArgumentException for a missing provider is only logged; the
                        // caller then waits out the full timeout.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    } catch (IllegalArgumentException ex) {
                        Logger.dbg("gps location provider does not exist");
                    }
                }
            });
        } else {
            Logger.dbg("@@@@ GPS and NetLocation are off. Can't determine location.");
            throw new LocationDisabledException();
        }

        try {
            int i = 0;
            // Example: tries = 10 waits about 10 s at most, and exits early once the listener
            // stores a fix. With tries ≤ 0 there is no wait, and the method goes straight to the
            // last-known fallback.
            while (readFix(loc) == null && i < tries) {
                Thread.sleep(1000);
                i++;
            }
            if (readFix(loc) == null) {
                Logger.dbg("@@@@ Received NO location data after " + i + " seconds waiting!");

                // we don't get location data...
                // so return the last known location if possible
                if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The network last-known fix is preferred over GPS. Both are read only when
                    // fine location is granted; otherwise a timeout (code 2) follows.
                    Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (networkLocation != null) {
                        Logger.dbg("@@@@ getting last known location from Network, not null");
                        removeUpdatesOnHandler(handler, locationManager, locationListener);
                        return networkLocation;
                    }

                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        Logger.dbg("@@@@ getting last known location from GPS, not null");
                        removeUpdatesOnHandler(handler, locationManager, locationListener);
                        return gpsLocation;
                    }
                }

                removeUpdatesOnHandler(handler, locationManager, locationListener);
                throw new LocationTimeoutException();
            } else {
                Logger.dbg("@@@@ Received location data after " + i + " seconds waiting");
                // A stored fix proves the posted registration has already run, so removing the
                // listener directly here cannot happen before it was added.
                locationManager.removeUpdates(locationListener);
                return readFix(loc);
            }
        } catch (InterruptedException e) {
            // Interruption of the sleep is reported as the generic error (code 1), after the
            // listener removal is posted.
            removeUpdatesOnHandler(handler, locationManager, locationListener);
            throw new LocationGenericException();
        }
    }
}
