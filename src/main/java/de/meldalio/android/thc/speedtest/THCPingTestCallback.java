/*
 * Extends the error callback with ping progress updates and a finish call that carries both a
 * result and an SDKError for the same THCSpeedTest.
 */
package de.meldalio.android.thc.speedtest;

import de.meldalio.android.thc.speedtest.model.ui.THCPingProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCPingTestTHCResult;
import de.meldalio.android.thc.usecase.SDKError;

public interface THCPingTestCallback extends THCTestErrorCallback {

	void onFinish(THCSpeedTest speedTest, THCPingTestTHCResult result, SDKError error);

	void onProgress(THCSpeedTest speedTest, THCPingProgress progress);

}
