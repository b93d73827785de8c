/*
 * On each broadcast, asks the connectivity service for the active network and turns it into a
 * short label. The label says there is no connection, a Wi-Fi connection, a mobile connection, or
 * some other type.
 */
package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        @SuppressWarnings("unused")
        String status = getNetworkStatus(context);

    }

    /**
     * A missing active network, or one that is neither connected nor connecting, gives "No
     * Connection". A Wi-Fi network that is still connecting already counts as "WiFi Connection".
     * Any type other than Wi-Fi or mobile falls through to "Oops".
     */
    protected String getNetworkStatus(Context context)
    {

        ConnectivityManager check = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = check.getActiveNetworkInfo();
        // The null check comes first, so isConnectedOrConnecting is only called when there is an
        // active network.
        boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        boolean WiFi = false;
        boolean Mobile = false;

        if (connected)
        {
            WiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            Mobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

            if (WiFi) {
                return "WiFi Connection";
            }
            if (Mobile) {
                return "Mobile Connection";
            }
            return "Oops";
        }
        else
        {
            return "No Connection";
        }
    }
}
