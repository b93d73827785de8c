/*
 * Talks to the backend over Retrofit through two API views built from one OkHttp setup: a plain
 * one for token requests, user creation and configuration downloads, and one whose client adds
 * JwtAuthInterceptor for device records and measurement uploads. An init overload stores the
 * credentials and the registration type in CoreDataRepository and registers only when the cached
 * JWT is missing or close to expiry. A registration started by init notifies the init callback,
 * then refreshes the stored speed test configuration and starts the device info update.
 * refreshAuthToken repeats registration with whichever credential type the repository records, and
 * fails when init was never called.
 */
package de.meldalio.android.thc.backendclient.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import de.meldalio.android.thc.backendclient.core.model.CoreApi;
import de.meldalio.android.thc.backendclient.core.model.DeviceRecord;
import de.meldalio.android.thc.backendclient.core.model.DeviceRecordForm;
import de.meldalio.android.thc.backendclient.core.model.JwtTokenRequestException;
import de.meldalio.android.thc.backendclient.core.model.SpeedTestConfiguration;
import de.meldalio.android.thc.backendclient.core.model.TokenRequest;
import de.meldalio.android.thc.backendclient.core.model.TokenResponse;
import de.meldalio.android.thc.backendclient.core.model.UploadError;
import de.meldalio.android.thc.backendclient.core.model.User;
import de.meldalio.android.thc.backendclient.core.storage.CoreDataRepository;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class CoreClient {

    private final static String TAG = "CoreClient";

    /**
     * Time before JWT token expires at which we should fetch a new one.
     */
    private static final long TOKEN_GRACE_TIME = TimeUnit.MINUTES.toMillis(10);

    /**
     * Base URL of the backend, ending in "/". When set, the public constructor and updateConfig
     * use it instead of the staging and production URLs.
     */
    public static String sBaseUrl;

    /**
     * Unauthenticated view, used for the token request, both kinds of user creation and
     * configuration downloads.
     */
    private CoreApi mCoreApi;
    /**
     * Same base URL and converters, but calls go through a client carrying JwtAuthInterceptor;
     * used for device records and measurement uploads.
     */
    private CoreApi mAuthorizedCoreApi;
    private DeviceRegistrationController mDeviceRegistrationController;
    /**
     * Persists the JWT, the registration type and the speed test configuration; the token is read
     * back from here on every check rather than held in a field.
     */
    private CoreDataRepository mCoreDataRepository;
    private Context mContext;
    private String mAppID;
    private boolean mDebugMode;

    /**
     * ClientId of the registered THC SDK client.
     */
    private String mClientId;

    /**
     * ClientSecret of the registered THC SDK client.
     */
    private String mClientSecret;

    /**
     * HsToken of the registered THC SDK client.
     */
    private String mHsToken;

    /**
     * Supplied by the owner; it receives TLS setup errors and the result of the registration
     * started by init, and is also handed to the device info update.
     */
    private RegisterCallback mInitCallback;

    /**
     * Used only by init; refreshAuthToken passes the caller's callback instead, so a refresh
     * triggers neither the configuration update nor the device info update.
     */
    private RegisterCallback mRegisterCallback = new RegisterCallback() {
        @Override
        public void onSuccess() {
            // The owner is told first; the configuration download and the device info update are
            // then started, the latter also being given mInitCallback.
            mInitCallback.onSuccess();
            updateConfig();
            mDeviceRegistrationController.updateDeviceInfo(mContext, mAppID, mInitCallback).subscribe();
        }

        @Override
        public void onError(Throwable throwable) {
            mInitCallback.onError(throwable);
        }
    };

    public CoreClient(Context context, String appID, boolean isDebugMode, RegisterCallback initCallback) {
        mAppID = appID;
        mContext = context;
        mDebugMode = isDebugMode;
        mCoreDataRepository = new CoreDataRepository(context);
        mInitCallback = initCallback;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        addOkHttpLoggingForDebugBuilds(httpClientBuilder);
        // Runs after mInitCallback is assigned because on old devices it may report provider or
        // socket errors through it; such errors do not stop construction.
        addTLSErrorFixForOldDevicesIfNeeded(context, httpClientBuilder);

        OkHttpClient okHttpClient = httpClientBuilder.build();

        // sBaseUrl wins when set, otherwise debug mode picks the staging URL and release the
        // production URL; it is read here only once, so sBaseUrl must be set before construction
        // to affect API calls, while updateConfig rereads it on each call.
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(sBaseUrl != null ? sBaseUrl : isDebugMode ? "https://staging.backend.example/api/v3/" : "https://prod.backend.example/api/v3/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // newBuilder().build() yields a Retrofit with identical settings; this view keeps the
        // client without the JWT interceptor.
        mCoreApi = retrofit.newBuilder().build().create(CoreApi.class);

        // Derived from the same client so its settings carry over, with the JWT interceptor added
        // on top.
        OkHttpClient jwtAuthOkHttpClient = okHttpClient.newBuilder()
                .addInterceptor(new JwtAuthInterceptor(this))
                .build();
        // callFactory swaps the HTTP client for this view only; the shared retrofit instance keeps
        // the plain client.
        mAuthorizedCoreApi = retrofit.newBuilder().callFactory(jwtAuthOkHttpClient).build().create(CoreApi.class);

        mDeviceRegistrationController = new DeviceRegistrationController(this, mCoreDataRepository);
    }

    /**
     * Package-private variant with an explicit base URL. It skips the TLS setup and leaves
     * mDebugMode false, so updateConfig uses the production endpoint unless sBaseUrl is set.
     */
    CoreClient(Context context, String appID, String baseUrl, RegisterCallback initCallback) {
        mAppID = appID;
        mContext = context;
        mCoreDataRepository = new CoreDataRepository(context);
        mInitCallback = initCallback;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        addOkHttpLoggingForDebugBuilds(httpClientBuilder);

        OkHttpClient okHttpClient = httpClientBuilder.build();

        // The given baseUrl is used directly here, ignoring sBaseUrl, although updateConfig still
        // consults sBaseUrl.
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        mCoreApi = retrofit.newBuilder().build().create(CoreApi.class);

        OkHttpClient jwtAuthOkHttpClient = okHttpClient.newBuilder()
                .addInterceptor(new JwtAuthInterceptor(this))
                .build();
        mAuthorizedCoreApi = retrofit.newBuilder().callFactory(jwtAuthOkHttpClient).build().create(CoreApi.class);

        mDeviceRegistrationController = new DeviceRegistrationController(this, mCoreDataRepository);
    }

    private void addOkHttpLoggingForDebugBuilds(OkHttpClient.Builder httpClientBuilder) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(s -> Log.d("OkHttp", s));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * TLS fix for older devices.
     */
    private void addTLSErrorFixForOldDevicesIfNeeded(Context context, OkHttpClient.Builder httpClientBuilder) {
        // KITKAT_WATCH is API 20, so only devices on API 19 and below install the Play Services
        // security provider and the custom TLS socket factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // A provider failure is reported, but setting the socket factory is still
                // attempted.
                mInitCallback.onError(e);
            }

            try {
                // The setters change the shared builder itself, so the constructor's later build
                // picks up the socket factory and trust manager.
                httpClientBuilder.followSslRedirects(true)
                        .sslSocketFactory(new TLSSocketFactory(), new TrustManagerManipulator())
                        .build();
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                mInitCallback.onError(e);
            }
        }
    }

    public void init(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        // registration by client data
        mCoreDataRepository.storeRegistrationType(0);
        // Skipped while the cached JWT is still valid past the grace time; the credentials are
        // stored regardless so a later refreshAuthToken can use them.
        if (isRegistrationNeeded()) {
            registerByClientData(mRegisterCallback);
        }
    }

    public void init(String hsToken) {
        mHsToken = hsToken;
        // registration by hsToken
        mCoreDataRepository.storeRegistrationType(1);
        // Same rule as the client-data overload, but with the hsToken path.
        if (isRegistrationNeeded()) {
            registerByHsToken(mRegisterCallback);
        }
    }

    /**
     * Is a registration / a new JWT token needed?
     */
    private boolean isRegistrationNeeded() {
        // The expiry check is given now plus ten minutes as the reference time, so a token that
        // expires in, for example, five minutes already triggers registration.
        return TextUtils.isEmpty(getCachedJwtToken()) ||
                JwtAuthInterceptor.isJwtTokenExpired(getCachedJwtToken(), System.currentTimeMillis() + TOKEN_GRACE_TIME);
    }

    /**
     * Refresh JWT token for the current registration type. Will request authentication if needed.
     * Returns an observable for the new token
     */
    public Observable<String> refreshAuthToken() {
        // Wraps the callback-based refresh: each subscription starts a new registration and, on
        // success, emits the token now cached in the repository, then completes.
        return new Observable<String>() {
            @Override
            protected void subscribeActual(Observer<? super String> observer) {
                CoreClient.this.refreshAuthToken(new RegisterCallback() {
                    @Override
                    public void onSuccess() {
                        observer.onNext(getCachedJwtToken());
                        observer.onComplete();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        observer.onError(throwable);
                    }
                });
            }
        };
    }

    void refreshAuthToken(RegisterCallback registerCallback) throws IllegalStateException {

        // With no credentials at all the failure goes to the callback as an IOException instead of
        // being thrown.
        if (mHsToken == null && mClientId == null) {
            final IllegalStateException e = new IllegalStateException("SDK attempted to refresh JWT token without having any credentials");
            Log.e(TAG, e.getMessage(), e);
            registerCallback.onError(new IOException(e.getMessage(), e));
        } else if (mCoreDataRepository.isRegisteredByClientData()) {
            registerByClientData(registerCallback);
        } else if (mCoreDataRepository.isRegisteredByHsToken()) {
            registerByHsToken(registerCallback);
        } else {
            throw new IllegalStateException("SDK attempted to refresh JWT token without init request");
        }
    }

    private void registerByClientData(final RegisterCallback registerCallback) {
        // Two steps: request a JWT with the client credentials and store it, then create the user
        // with that token; registerCallback fires only after the second step.
        mCoreApi.requestAuthToken(new TokenRequest(mClientId, mClientSecret, mAppID, "DE"))
                .enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        // Retrofit leaves body() null for non-2xx replies, so HTTP errors end up
                        // in the empty-body error here.
                        if (response != null && response.body() != null) {
                            final String jwtToken = response.body().getJwtToken();
                            mCoreDataRepository.storeJwtToken(jwtToken);
                            // The JWT is stored before user creation, so it stays cached even if
                            // createUser then fails.
                            createUser(jwtToken, registerCallback);
                        } else {
                            registerCallback.onError(new Throwable("empty body for register by clientdata"));
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                        Log.d(TAG, t.getMessage(), t);
                        registerCallback.onError(t);
                    }
                });
    }

    private void createUser(String jwtToken, RegisterCallback registerCallback) {
        // The JWT itself is sent as the plain-text request body.
        mCoreApi.createUser(getPlainTextBody(jwtToken)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response != null && response.body() != null) {
                    registerCallback.onSuccess();
                } else {
                    registerCallback.onError(new Throwable("empty body for register user"));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, t.getMessage(), t);
                registerCallback.onError(t);
            }
        });
    }

    private void registerByHsToken(final RegisterCallback registerCallback) {

        // One step: the hsToken is posted as plain text and the JWT comes back in the
        // Authorization response header, not in the body.
        mCoreApi.createUserFromHsToken(getPlainTextBody(mHsToken)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response != null && response.body() != null) {
                    final String jwtToken = response.headers().get("Authorization");
                    // The header value is stored as received; success still requires a non-null
                    // body.
                    mCoreDataRepository.storeJwtToken(jwtToken);
                    registerCallback.onSuccess();
                } else {
                    registerCallback.onError(new Throwable("empty body for register by hsToken"));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, t.getMessage(), t);
                registerCallback.onError(t);
            }
        });
    }

    /**
     * Read by isRegistrationNeeded and by the refresh Observable after a successful registration.
     */
    String getCachedJwtToken() {
        return mCoreDataRepository.getJwtToken();
    }

    void clearCachedJwtToken() {
        mCoreDataRepository.clearJwtToken();
    }

    /**
     * Goes through the authorized view; the caller's callback receives the raw Retrofit result.
     */
    void sendDeviceInfo(String hsId, DeviceRecord deviceRecord, Callback<ResponseBody> callback) {
        mAuthorizedCoreApi.sendDeviceRecord(new DeviceRecordForm(hsId, deviceRecord))
                .enqueue(callback);
    }

    public void sendMeasurementData(String measurements, final SendDataCallback sendDataCallback) {
        mAuthorizedCoreApi.sendMeasurement(getPlainTextBody(measurements))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only a successful HTTP status counts as success here. Transport
                        // failures reach onFailure.
                        if (response.isSuccessful()) {
                            sendDataCallback.onSuccess();
                        } else {
                            sendDataCallback.onError();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A JwtTokenRequestException arriving in onFailure is reported as an auth
                        // error; any other failure, like a non-2xx status in onResponse, is a
                        // plain error.
                        if (t instanceof JwtTokenRequestException) {
                            sendDataCallback.onAuthError();
                        } else {
                            sendDataCallback.onError();
                        }
                    }
                });

    }

    public Observable<Boolean> sendMeasurementData(String measurements) {
        // Each subscription builds and enqueues a fresh call, so subscribing twice uploads twice.
        return new Observable<Boolean>() {
            @Override
            protected void subscribeActual(final Observer<? super Boolean> observer) {
                final Call<ResponseBody> measurementCall = mAuthorizedCoreApi.sendMeasurement(getPlainTextBody(measurements));
                // onSubscribe comes before enqueue so that disposing can cancel a call already in
                // flight.
                observer.onSubscribe(Disposables.fromAction(measurementCall::cancel));
                measurementCall
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Stricter than the callback variant: only status 200 counts, so
                                // 201 or 204 end in an UploadError carrying that code.
                                if (response.code() == 200) {
                                    observer.onNext(true);
                                    observer.onComplete();
                                } else {
                                    observer.onError(new UploadError("Upload Error ", response.code()));
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A cancelled call means the subscriber disposed, so no error is
                                // delivered to it.
                                if (call.isCanceled()) {
                                    return;
                                }
                                observer.onError(t);
                            }
                        });
            }
        };
    }

    /**
     * Returns whatever updateConfig last stored; nothing is downloaded here.
     */
    public String getConfiguration() {
        return mCoreDataRepository.getSpeedTestConfig();
    }

    private void updateConfig() {
        String endpoint;
        // Same precedence as the base URL: with sBaseUrl set to a base ending in a slash, the path
        // settings/speedtestCfg is appended to it.
        if (sBaseUrl != null) {
            endpoint = sBaseUrl + "settings/speedtestCfg";
        } else if (mDebugMode) {
            endpoint = "https://staging.backend.example/api/v3/settings/speedtestCfg";
        } else {
            endpoint = "https://prod.backend.example/api/v3/settings/speedtestCfg";
        }
        downloadSpeedTestConfiguration(endpoint)
                .onErrorResumeNext(error -> {
                    // Network failures are dropped silently, keeping the previously stored
                    // configuration; other errors are logged.
                    if (error instanceof IOException) {
                        return Observable.empty();
                    }
                    return Observable.error(error);
                })
                .subscribe(config -> mCoreDataRepository.storeSpeedTestConfig(config),
                        error -> Log.e(TAG, error.getMessage(), error));

    }

    public Observable<SpeedTestConfiguration> downloadSpeedTestConfiguration(String configUrl) {
        // Runs the request on the io scheduler; callers pass a complete URL, which need not share
        // the client's base URL.
        return mCoreApi.getConfiguration(configUrl).subscribeOn(Schedulers.io());
    }

    /**
     * Wraps any string as a text/plain body; used for the JWT, the hsToken and measurement JSON.
     */
    private RequestBody getPlainTextBody(String jwtToken) {
        return RequestBody.create(MediaType.parse("text/plain"), jwtToken);
    }

    public void sendCustomData(String customData, SendDataCallback sendDataCallback) {
    }

    /**
     * Outcome of a registration; the same type serves as the owner's init callback, so it also
     * carries TLS setup errors.
     */
    public interface RegisterCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }
}
