/*
 * Extends the error callback with a single finish call, with no progress, that carries the
 * round-trip result and an SDKError.
 */
package de.meldalio.android.thc.speedtest;

import de.meldalio.android.thc.speedtest.model.ui.THCRoundTripTHCResult;
import de.meldalio.android.thc.usecase.SDKError;

public interface THCRoundTripCallback extends THCTestErrorCallback {

	void onFinish(THCSpeedTest speedTest, THCRoundTripTHCResult result, SDKError error);

}
