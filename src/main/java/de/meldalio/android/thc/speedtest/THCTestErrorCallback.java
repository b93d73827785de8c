/*
 * Base callback that receives the affected THCSpeedTest together with its SDKError.
 */
package de.meldalio.android.thc.speedtest;

import de.meldalio.android.thc.usecase.SDKError;

public interface THCTestErrorCallback {

    void onError(THCSpeedTest speedTest, SDKError error);

}
