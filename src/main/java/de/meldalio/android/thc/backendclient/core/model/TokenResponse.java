package de.meldalio.android.thc.backendclient.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response body of a token request.
 */
public class TokenResponse {

    @SerializedName("token")
    private String mJwtToken;

    public String getJwtToken() {
        return mJwtToken;
    }
}
