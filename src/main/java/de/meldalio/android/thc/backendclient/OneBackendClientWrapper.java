/*
 * Adapts CoreClient to BackendClientInterface. It owns one CoreClient and forwards the init calls
 * unchanged. It serializes Measurement objects to JSON with Gson and maps the core package's send
 * callbacks one to one onto this package's SendDataCallback. Registration errors raised inside
 * CoreClient reach the caller's ErrorCallback through mRegisterCallback, while registration
 * success is ignored.
 */
package de.meldalio.android.thc.backendclient;

import android.content.Context;

import com.google.gson.Gson;

import de.meldalio.android.thc.backendclient.core.CoreClient;
import de.meldalio.android.thc.speedtest.THCConfigCallback;
import de.meldalio.android.thc.speedtest.model.backend.Measurement;

import io.reactivex.Observable;

import java.io.IOException;

public class OneBackendClientWrapper implements BackendClientInterface {


    private BackendClientFactory.ErrorCallback mErrorCallback;
    private CoreClient coreClient;
    /**
     * Handed to CoreClient as its init callback; it is created in the field initializer, so it
     * already exists when the constructor body passes it on.
     */
    private CoreClient.RegisterCallback mRegisterCallback = new CoreClient.RegisterCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Throwable throwable) {
            mErrorCallback.onError(throwable);
        }
    };

    OneBackendClientWrapper(Context context, String appId, boolean isDebugMode, BackendClientFactory.ErrorCallback errorCallback) {
        // Assigned before CoreClient is built because the CoreClient constructor can already call
        // mRegisterCallback.onError during TLS setup on old devices, and that reads this field.
        mErrorCallback = errorCallback;
        coreClient = new CoreClient(context, appId, isDebugMode, mRegisterCallback);
    }

    @Override
    public void init(String clientId, String clientSecret) {
        coreClient.init(clientId, clientSecret);
    }

    @Override
    public void init(String secret) {
        coreClient.init(secret);

    }

    @Override
    public void sendMeasurementData(Measurement measurement, SendDataCallback sendDataCallback) {
        Gson gson = new Gson();
        // The fully qualified name is needed because the core package has its own SendDataCallback
        // with the same three methods; each one is forwarded to the caller's callback unchanged.
        coreClient.sendMeasurementData(gson.toJson(measurement), new de.meldalio.android.thc.backendclient.core.SendDataCallback() {
            @Override
            public void onSuccess() {
                sendDataCallback.onSuccess();
            }

            @Override
            public void onError() {
                sendDataCallback.onError();
            }

            @Override
            public void onAuthError() {
                sendDataCallback.onAuthError();
            }
        });
    }

    @Override
    public Observable<Boolean> sendMeasurementData(String measurement) {
        // The JSON passes through as is; the returned Observable emits true only for an HTTP 200
        // reply and errors otherwise.
        return coreClient.sendMeasurementData(measurement);
    }


    @Override
    public void sendCustomData(String customData, SendDataCallback sendDataCallback) {

        coreClient.sendCustomData(customData, new de.meldalio.android.thc.backendclient.core.SendDataCallback() {
            @Override
            public void onSuccess() {
                sendDataCallback.onSuccess();
            }

            @Override
            public void onError() {
                sendDataCallback.onError();
            }

            @Override
            public void onAuthError() {
                sendDataCallback.onAuthError();

            }
        });
    }

    @Override
    public void getConfigurationFromServer(String configUrl, THCConfigCallback configCallback) {
        coreClient
                .downloadSpeedTestConfiguration(configUrl)
                .onErrorResumeNext(error -> {
                    // Every download error reaches onError first; IOExceptions are then swallowed
                    // as an empty stream so no other callback runs, and other errors are re-raised
                    // only to end in the empty error handler below.
                    configCallback.onError(error);
                    if (error instanceof IOException) {
                        return io.reactivex.Observable.empty();
                    }
                    return io.reactivex.Observable.error(error);
                })
                .subscribe(config -> {
                    if (config != null) {
                        // The downloaded configuration object is serialized back into a JSON
                        // string for the callback.
                        configCallback.onConfigDownloaded(new Gson().toJson(config));
                    } else {
                        configCallback.onConfigNotAvailable();
                    }
                }, error -> {
                    // configCallback.onError has already been called for this error.
                });
    }
}
