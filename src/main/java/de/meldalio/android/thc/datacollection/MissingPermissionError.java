package de.meldalio.android.thc.datacollection;

import de.meldalio.android.thc.usecase.SDKError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This error occurs if the app lacks some permission required for SpeedTest app. Check the type for
 * the missing permission.
 */
public class MissingPermissionError extends SDKError {

    /**
     * Source retention only. The values guide callers and lint, but any string is accepted at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

        String WIFI_STATE = "ACCESS_WIFI_STATE";
        String FINE_LOCATION = "ACCESS_FINE_LOCATION";
        String NETWORK_STATE = "ACCESS_NETWORK_STATE";
        String COARSE_LOCATION = "ACCESS_COARSE_LOCATION";

    }


    private String mType;

    public MissingPermissionError(@Type String type) {
        // For example, FINE_LOCATION gives "Permission ACCESS_FINE_LOCATION not granted".
        super("Permission " + type + " not granted");
        mType = type;
    }


    public String getType() {
        return mType;
    }


}
