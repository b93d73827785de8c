package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.get;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Checks whether the device has an IP address on the connected Wifi network.
 * 
 */
public class WifiIPTestProcedure extends TestProcedure {

	private static final long serialVersionUID = 8547709788830988571L;
	/**
	 * Transient handler for the delayed retry. It is only created when the first read finds no
	 * address.
	 */
	private transient Handler ipHandler;

	@Override
	public void abort() {
		// The handler is null unless run took the retry path, so abort has nothing to cancel in
		// the other cases.
		if (ipHandler != null)
			ipHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void initialize(Attributes attributes) {	}

	@Override
	public void run() {
		if(!NetworkUtils.isWifiConnected(Diagnostics.get().ctx)) {
			// Without a Wifi connection no IP can be checked, so the test ends as impossible and
			// nothing else in run executes.
			test.onResultImpossible(get().ctx.getString(R.string.MOBILE_DATA_IS_ON));
			return;
		}
		
		final WifiManager wifiManager = (WifiManager)get().ctx.getSystemService(Context.WIFI_SERVICE);
		// getConnectionInfo can return null, and then ip stays null.
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ip  = null;
		if(wifiInfo != null) {
			int ipAddr = wifiInfo.getIpAddress();
			ip = NetworkUtils.IPToString(ipAddr);
		}

		ip.trim();
		// The connection is read a second time here, so a connection that dropped since the first
		// check is reported as "wifinotavailablenoip".
		boolean wifiState = NetworkUtils.isWifiConnected(Diagnostics.get().ctx);
		final TestResult result = new TestResult();
		if (wifiState) {
			// no IP yet: check again after a short delay
			if (ip.equals("0.0.0.0")) {
				// A second check runs once on the main thread 1200 ms later and reports the
				// result from inside the callback, whether or not an IP was found.
				ipHandler = new Handler(Diagnostics.get().ctx.getMainLooper());
				ipHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						
						String ip = "0.0.0.0";
						if(wifiInfo != null) {
							int ipAddr = wifiInfo.getIpAddress();
							ip = NetworkUtils.IPToString(ipAddr);
						}
						ip.trim();
						if(ip.equals("0.0.0.0")){
							result.data = "wifiavailablenoip";
							result.comment = "No IP";
						} else {
							result.data = "ok";
							result.comment = ip;
						}
						if(Diagnostics.bShowGUIInTests) {
							processTestGUI(result);
						} else {
							test.onCompleted(result);
						}
						
					}
				}, 1200);
				// The return keeps the report at the end of run from also firing, so each run
				// reports exactly once.
				return;
			} else {
				result.data = "ok";
				result.comment = ip;
			}
		} else {
			result.data = "wifinotavailablenoip";
			result.comment = "Not connected";
		}

		// Either the test GUI handles the result or the test is completed directly, depending on
		// the global GUI flag.
		if(Diagnostics.bShowGUIInTests) {
			processTestGUI(result);
		} else {
			test.onCompleted(result);
		}
	}
	
	@Override
	public void verify() throws ConfigurationException {

	}

	@Override
	protected void initializeTransientFields() { }

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes attributes) {

	}

	@Override
	public void onNestedXMLElementEnded(String localName) {

	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}
}
