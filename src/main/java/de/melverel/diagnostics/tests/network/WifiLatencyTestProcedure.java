/*
 * Measures Wifi ping latency by reusing the LatencyTestProcedure flow. run checks the Wifi
 * connection and hands over to the inherited run, doMeasure adds a ping measurement, and
 * completeTest reports the ping in milliseconds.
 */
package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.get;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;

/**
 * Wifi Latency test.
 * 
 */
public class WifiLatencyTestProcedure extends LatencyTestProcedure {

	private static final long serialVersionUID = 508410922158129572L;
	private TestResult result = new TestResult();

	/**
	 * Creates an instance
	 */
	public WifiLatencyTestProcedure() {
	}


	public void run() {
		// Set before super.run() so the message id is in place when the inherited flow starts.
		dialogMessageId = R.string.WIFI_LATENCYLEVEL_CHECKING;

		if (!NetworkUtils.isWifiConnected(Diagnostics.get().ctx)) {
			test.onResultImpossible(get().ctx.getString(R.string.WIFI_LATENCY_NOCONNECTION));
			return;
		}
		super.run();
	}

	protected void doMeasure() {
		super.doMeasure();
		measurePing();
	}
	
	@Override
	protected void completeTest() {
		// Cleans up first, then reports. For example, a ping of 42 gives the comment "42 ms" and
		// the data 42.0.
		cleanUp();
		result.comment = getPing() + " ms";
		result.data = (double)getPing();
		if (Diagnostics.bShowGUIInTests) {
			processTestGUI(result);
		}else{
			test.onCompleted(result);
		}
	}
}
