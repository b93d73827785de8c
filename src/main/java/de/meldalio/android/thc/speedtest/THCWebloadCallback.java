/*
 * Receives web load events: per-item start, integer progress and finish with an optional error,
 * then a whole-test finish, plus errors without a test.
 */
package de.meldalio.android.thc.speedtest;

import de.meldalio.android.thc.usecase.SDKError;

public interface THCWebloadCallback {

    void onError(SDKError error);

    void onItemStart(THCWebloadTest webloadTest, THCWebloadItem webloadItem);

    void onItemFinished(THCWebloadTest webloadTest, THCWebloadItem webloadItem, SDKError error);
    void onItemProgress(THCWebloadTest webloadTest, THCWebloadItem webloadItem, int progress);

    void onFinish(THCWebloadTest webloadTest);

}
