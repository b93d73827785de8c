/*
 * Wraps runtime permission checks against one stored context. Each method asks ContextCompat
 * whether a single manifest permission is held and returns true only on PERMISSION_GRANTED. The
 * collection helpers call these checks before reading system services and throw when a check
 * returns false.
 */
package de.meldalio.android.thc.datacollection.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsController {
    private Context mContext;

    public PermissionsController(Context context) {
        mContext = context;
    }

    /**
     * Checks coarse location only; cell records rely on this check, while GeoLocationHelper checks
     * fine location separately.
     */
    public boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAccessWifiStatePermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAccessFineLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAccessNetworkStatePermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
