package de.meldalio.android.smartphonehilfe.utils.os;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import de.meldalio.android.smartphonehilfe.engine.App;

public class OSUtils {

    /**
     * Checks if a given package is installed or not.
     *
     * @param packagename the package to check.
     * @return                     true if we found a package, otherwise false.
     */
    public static boolean isApplicationInstalled(String packagename) {
        // Any exception from the lookup counts as not installed, not only an unknown package name.
        PackageManager pm = App.get().getPackageManager();
        try {
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the icon associated with the given package.
     * @throws Exception
     */
    public static Drawable getApplicationIcon(String packagename) throws Exception{
        return App.get().getPackageManager().getApplicationIcon(packagename);
    }

    /**
     * Checks whether any activity can handle the given intent action.
     *
     * @param context the context.
     * @param intent  the intent.
     * @return true when availible otherwise false.
     */
    public static boolean isIntentAvailable(Context context, String intent) {
        final PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(intent);
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, which an implicit
        // startActivity would reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the manufacturer. The check is case-sensitive, e.g. "acme" with
        // "acme x1" gives "Acme X1", and "acme" with "Z2" gives "Acme Z2". In the else branch the
        // model is kept as is.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    // Upper-cases the first letter of each whitespace-separated word
    private static String capitalize(String s) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Only whitespace resets the flag, and non-letters do not use it up, so "4g lte"
            // becomes "4G Lte".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

}
