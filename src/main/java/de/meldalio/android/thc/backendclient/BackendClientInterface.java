/*
 * Backend client contract: an init overload supplies the credentials, measurements and custom data
 * are sent with outcomes reported through callbacks or, for raw JSON, an Observable, and remote
 * configuration is fetched by URL.
 */
package de.meldalio.android.thc.backendclient;

import de.meldalio.android.thc.speedtest.THCConfigCallback;
import de.meldalio.android.thc.speedtest.model.backend.Measurement;

import io.reactivex.Observable;

public interface BackendClientInterface {

    void init(String clientId, String clientSecret);

    void init(String clientSecret);

    void sendMeasurementData(Measurement measurement, SendDataCallback sendDataCallback);

    Observable<Boolean> sendMeasurementData(String jsonData);

    void sendCustomData(String jsonData, SendDataCallback sendDataCallback);

    void getConfigurationFromServer(String url, THCConfigCallback configCallback);
}
