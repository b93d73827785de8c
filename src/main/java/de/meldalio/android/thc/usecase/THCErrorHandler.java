/*
 * Callback through which the SDK hands errors to the calling client.
 */
package de.meldalio.android.thc.usecase;

public interface THCErrorHandler {
    void handleError(SDKError error);
}
