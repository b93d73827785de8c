package de.meldalio.android.thc.backendclient.core.model;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Routes of the THC backend, relative to the base URL ".../api/v3/". Payloads that CoreClient
 * builds as text/plain bodies (JWT, hsToken, measurement JSON) are passed through unchanged.
 */
public interface CoreApi {

    @POST("auth/token")
    Call<TokenResponse> requestAuthToken(@Body TokenRequest tokenRequest);

    /**
     * The body is the JWT from requestAuthToken.
     */
    @POST("user")
    Call<User> createUser(@Body RequestBody jwtToken);

    /**
     * The body is the hsToken. The JWT comes back in the Authorization header of the response.
     */
    @POST("user/hstoken")
    Call<User> createUserFromHsToken(@Body RequestBody hsToken);

    @POST("device")
    Call<ResponseBody> sendDeviceRecord(@Body DeviceRecordForm deviceRecordForm);

    /**
     * The body is one Measurement as JSON.
     */
    @POST("measurement")
    Call<ResponseBody> sendMeasurement(@Body RequestBody measurement);

    /**
     * Takes an absolute URL, e.g. ".../api/v3/settings/speedtestCfg".
     */
    @GET
    Observable<SpeedTestConfiguration> getConfiguration(@Url String url);
}
