/*
 * Measures packet loss over Wifi through the LatencyTestProcedure flow. run checks the connection
 * and starts the inherited run, doMeasure adds the packet-loss measurement, and completeTest
 * reports the percentage. Unlike the latency test, a missing connection fails the test instead of
 * marking it impossible.
 */
package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.get;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.text.DecimalFormat;

public class WifiPacketLossTestProcedure extends LatencyTestProcedure {
	
	TestResult result = new TestResult();	
	
	private static final long serialVersionUID = -6151347595566133770L;

	@Override
	public void run() {
		dialogMessageId = R.string.TEST_WIFI_PACKET_LOSS_DESC;
		if(!NetworkUtils.isWifiConnected(Diagnostics.get().ctx)) {
			// Without Wifi the test fails at once and no measurement starts.
			failTest(get().ctx.getString(R.string.WIFI_PACKETLOSS_NOCONNECTION));
			return;
		}
		
		super.run();
	}
	
	@Override
	protected void doMeasure(){
		super.doMeasure();
		measurePacketLoss();
	}
	
	@Override
	protected void completeTest(){
		cleanUp();
		Logger.dbg("DataLatencyTest", "XXPacketLoss:" + getPacketLoss());
		try {
			// "#.#" keeps at most one decimal. For example, 12.34 becomes "12.3" and 0.0 becomes
			// "0", which gives the comment "12.3 %".
			DecimalFormat d = new DecimalFormat("#.#");
			result.comment = d.format(getPacketLoss()) + " %";
			// The same formatted value replaces the $VALUE placeholder in the readable text.
			result.readableResult = get().ctx.getString(R.string.MOBILE_PACKETLOSS_READABLE_RESULT)
					.replace("$VALUE", d.format(getPacketLoss()));
		} catch (Exception e) {
			Logger.warn("Wifi Packet loss",
					"Exception formatting wifi packet loss result: " + e);
		}
		// data is set outside the try block, so the numeric loss is reported even if formatting
		// throws.
		result.data = (double)getPacketLoss();
		if (Diagnostics.bShowGUIInTests) {
			processTestGUI(result);
		}else{
			test.onCompleted(result);
		}
	}

	@Override
	protected void initializeTransientFields() {
		
	}
}
