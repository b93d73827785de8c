/*
 * Reports the IP address of the mobile data connection. The address is fetched before the
 * connectivity checks. The test is impossible while WiFi is enabled or mobile data is not
 * connected. Otherwise the result's data holds the address, which may be null, and a comment is
 * set only for a non-null address. The result then goes to the GUI or straight to onCompleted.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Implements the IP test for mobile data connection.
 *
 */
public class MobileDataIPTestProcedure extends TestProcedure {        
	private static final long serialVersionUID = 7041576349323501737L;

	@Override
	public void onNestedXMLElementStarted(String uri, Attributes attributes) {}
	@Override
	public void onNestedXMLElementEnded(String uri) {}
	@Override
	public void initialize(Attributes attributes) {}
	@Override
	protected boolean isConfigurationObligatory() {return false;}
	@Override
	protected void initializeTransientFields() {}
	@Override
	public void verify() throws ConfigurationException {}


	@Override
	public void abort() {}
	@Override
	public void run() {

		// fetch the mobile data IP
		String mobileIP = NetworkUtils.getMobileDataIp();

		// WiFi is rejected first, so only the mobile interface can be tested.
		if (NetworkUtils.isWifiEnabled(Diagnostics.get().ctx)) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.TEST_WIFI_ENABLED_TITLE));
			return;
		}
		if (!NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_PACKETLOSS_NOCONNECTION));
			return;
		}
		TestResult result = new TestResult();

		// return ip in the result's data
		result.data = mobileIP;
		// return IP address
		if (mobileIP != null) 
			result.comment = Diagnostics.get().ctx.getString(R.string.MOBILE_IP_ADDRESS_OK_MESSAGE).replace("$IPADDRESSVALUE", mobileIP);
		if (Diagnostics.bShowGUIInTests)
			this.processTestGUI(result);
		else
			test.onCompleted(result);
	}

	


}
