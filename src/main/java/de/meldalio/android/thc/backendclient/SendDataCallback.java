package de.meldalio.android.thc.backendclient;

/**
 * Outcome of a send through BackendClientInterface.
 */
public interface SendDataCallback {
    void onSuccess();

    void onError();

    void onAuthError();
}
