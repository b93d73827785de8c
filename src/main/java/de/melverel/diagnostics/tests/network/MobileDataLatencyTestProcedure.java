package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;

/** Mobile data latency test **/
public class MobileDataLatencyTestProcedure extends LatencyTestProcedure {
	
	private static final long serialVersionUID = 508410922158129572L;

	/** start the mobile data latency test, but check the mobile data connectivity
	 *  before calling the run() from the superclass
	 */
	@Override
	public void run() {
		 // Without a mobile data connection, the superclass run() is never called.
		 if (!NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_MESSAGE));
		} else // mobile enabled, continue with the test
		super.run();
	}
	
	/** superclass calls this method for every measurement, additionally
	 *  the ping is measured
	 *  @see LatencyTestProcedure#doMeasure
	 */
	@Override
	protected void doMeasure() {
		// Each measurement runs the superclass step first and then adds a ping.
		super.doMeasure();
		measurePing();
	}
	
	@Override
	protected void completeTest() {
		// cleanUp runs before the result is built. The same getPing() value fills comment, data
		// and readable text, so 42 gives "42 ms".
		cleanUp();
		
		TestResult result = new TestResult();
		
		result. comment = getPing() + " ms";
		//add average ping to data
		result.data=(double)this.getPing();
		
		// insert the latency value into the readable result string
		result.readableResult = Diagnostics.get().ctx.getString(R.string.MOBILE_LATENCY_READABLE_RESULT)
				.replace("$VALUE", ""+getPing());
				
		if(Diagnostics.bShowGUIInTests)
			this.processTestGUI(result);
		else
			test.onCompleted(result);
	}
}
