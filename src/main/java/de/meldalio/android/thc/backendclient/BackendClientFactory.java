package de.meldalio.android.thc.backendclient;

import android.content.Context;

/**
 * Factory class to construct {@link BackendClientInterface}s.
 */
public class BackendClientFactory {

    /**
     * Receives registration failures that OneBackendClientWrapper forwards from CoreClient.
     */
    public interface ErrorCallback {
        void onError(Throwable t);
    }

    /**
     * @return OneBackendClient without app id that ignores errors.
     */
    public BackendClientInterface getOneBackendClient(Context context, boolean isDebugMode) {
        // no-op error callback
        return new OneBackendClientWrapper(context, "", isDebugMode, t -> {});
    }

    /**
     * @return OneBackendClient offering more control by customizing these properties:
     * <ul>
     * <li>The THC app id registered for you at the backend. Using the empty string will result in a missing app id at that backend system.</li>
     * <li>The error handler (do you want to propagate errors upstream?)</li>
     * </ul>
     */
    public BackendClientInterface getOneBackendClient(Context context, String appId, boolean isDebugMode, ErrorCallback errorCallback) {
        // appId is passed unchanged. An empty string results in no app id at the backend.
        return new OneBackendClientWrapper(context, appId, isDebugMode, errorCallback);
    }
}
