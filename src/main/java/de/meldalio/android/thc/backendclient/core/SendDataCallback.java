package de.meldalio.android.thc.backendclient.core;

/**
 * Outcome of a send through CoreClient. onAuthError is for a failed JWT request, onError for any
 * other failure.
 */
public interface SendDataCallback {
    void onSuccess();

    void onError();

    void onAuthError();
}
