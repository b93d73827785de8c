/*
 * Extends the error callback with transfer progress updates and a finish call that carries both a
 * transfer result and an SDKError.
 */
package de.meldalio.android.thc.speedtest;

import de.meldalio.android.thc.speedtest.model.ui.THCTransferProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferTHCResult;
import de.meldalio.android.thc.usecase.SDKError;

public interface THCTransferCallback extends THCTestErrorCallback {

	void onFinish(THCSpeedTest speedTest, THCTransferTHCResult result, SDKError error);

	void onProgress(THCSpeedTest speedTest, THCTransferProgress progress);

}
