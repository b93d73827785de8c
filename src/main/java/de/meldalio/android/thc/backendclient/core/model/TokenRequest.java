package de.meldalio.android.thc.backendclient.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for a JWT by client data.
 */
public class TokenRequest {

    @SerializedName("client_id")
    private String mClientId;

    @SerializedName("client_secret")
    private String mClientSecret;

    @SerializedName("aid")
    private String mApplicationId;

    @SerializedName("country")
    private String mCountry;

    public TokenRequest(final String clientId, final String clientSecret, final String applicationId, final String country) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mApplicationId = applicationId;
        mCountry = country;
    }
}
