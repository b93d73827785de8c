package de.meldalio.android.thc.backendclient.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Middle part of a JWT, decoded from base64url.
 */
public class JwtTokenPayload {

    /**
     * Expiry as seconds since the epoch.
     */
    @SerializedName("exp")
    private long mExpiryDate;

    public long getExpiryDate() {
        return mExpiryDate;
    }
}
