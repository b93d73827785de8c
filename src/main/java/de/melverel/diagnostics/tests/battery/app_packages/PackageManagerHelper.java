package de.melverel.diagnostics.tests.battery.app_packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages and their uids.
 */
public class PackageManagerHelper {

    /**
     * @return all installed apps (label and package name)
     */
    public static Iterable<Package> getPackagesData(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        List<Package> packages = new ArrayList<Package>();
        for (ApplicationInfo app : apps) {
            packages.add(new Package(pm.getApplicationLabel(app).toString(), app.packageName));
        }
        return packages;
    }

    /**
     * @return the uid of the package, -1 if it is not installed
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
