/*
 * Reports the kind of the active network connection as a short text label, after checking
 * network-state permission through the shared PermissionsController.
 */
package de.meldalio.android.thc.datacollection.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;

public class CurrentConnectionHelper {
    private ConnectivityManager connectivityManager;
    private PermissionsController mPermissionsController;

    CurrentConnectionHelper(Context context, PermissionsController permissionsController) {
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mPermissionsController = permissionsController;
    }

    /**
     * Returns null when there is no connectivity service, and otherwise one of "Wi-Fi", "Cellular"
     * or "none".
     */
    public String getNetworkTypeConnected() throws MissingPermissionException {
        if (!mPermissionsController.isAccessNetworkStatePermissionGranted()) {
            throw new MissingPermissionException("ACCESS_NETWORK_STATE");

        }

        if (connectivityManager == null) {
            return null;
        }


        return getCurrentNetworkType();
    }

    private String getCurrentNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();


        // No active network, or an active network of any other type such as Ethernet, yields
        // "none".
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return "Wi-Fi";

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return "Cellular";
        }
        return "none";
    }
}
