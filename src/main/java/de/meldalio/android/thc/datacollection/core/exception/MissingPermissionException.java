/*
 * Checked exception for a permission that is not granted; the message embeds the type, e.g.
 * "Permission ACCESS_FINE_LOCATION not granted", and getType returns it.
 */
package de.meldalio.android.thc.datacollection.core.exception;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MissingPermissionException extends Exception
{

    @Type
    private String mType;

    public MissingPermissionException(@Type String type)
    {
        super("Permission " + type + " not granted");
        this.mType = type;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Source retention drops this annotation at compile time, so nothing checks these values at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String COARSE_LOCATION = "ACCESS_COARSE_LOCATION";
        String FINE_LOCATION = "ACCESS_FINE_LOCATION";
        String NETWORK_STATE = "ACCESS_NETWORK_STATE";
        String WIFI_STATE = "ACCESS_WIFI_STATE";
    }
}
