package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.bShowGUIInTests;
import static de.melverel.diagnostics.engine.Diagnostics.get;

import android.content.pm.PackageManager;
import android.os.CountDownTimer;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Wifi enable test.
 * 
 */
public class WifiEnabledTestProcedure extends TestProcedure {

	TestResult result = new TestResult();
	private long nSecRemaining; 		// remaining time in ms. 
	private transient CountDownTimer timer;		// counter  
	private boolean bIsWiFiEnabled; 	// is wifi on ?
	private boolean bWifiSupported;	 	// is wifi suppored on this device ?
	 
	private static final long serialVersionUID = 5155074918211732711L;
	
	/** msg id for asking user if he wants to turn it on if Wifi is not on */
	private final static long MSG_ID_WIFI_ENABLE_Q = 87101L;
	
	/** msg id for asking user if he wants to turn Airplane mode off if airplane mode is on */
	private final static long MSG_ID_WIFI_AIRPLANE_MODE = 87765L;
	private boolean togglingAirPlaneMode = false;

	public void initialize(Attributes attributes) {
		// The "timeout" attribute is read as milliseconds and becomes the full length of the
		// polling timer started after the user answers.
		nSecRemaining = new Long(XMLUtils.getAttribute(attributes, "timeout", "test"));
		// Wifi support is fixed once at initialize, so run() can report the test impossible
		// without touching the radio.
		bWifiSupported = Diagnostics.get().ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
	}

	public void run() {
		// if wifi not supported, we impossible to test 
		if (!bWifiSupported) {
			test.onResultImpossible(get().ctx
					.getString(R.string.REPORT_TEST_PROBLEM));
			return;
		}

		// If wifi is already on, the result is final at once; otherwise the user is asked first
		// and the outcome comes through onAnswerFromListener.
		if (!NetworkUtils.isWifiEnabled(Diagnostics.get().ctx)) {
				showEnableWifiQ();
		} else {
			CheckforWifiEnableStatus();
		}
	}

	/**
	 * Checks the Wifi status and finish the test. 
	 */
	private void CheckforWifiEnableStatus() {
		// Stopping the timer first keeps a later tick or onFinish from completing the test a
		// second time.
		cancelTimer();

		Boolean wifiStatus = new Boolean(NetworkUtils
				.isWifiEnabled(Diagnostics.get().ctx));
		result.data = wifiStatus;
		result.comment = wifiStatus ? "-" : Diagnostics.get().ctx
				.getString(R.string.TEST_WIFI_COULD_NOT_TURN_ON);

		if (Diagnostics.bShowGUIInTests) {
			processTestGUI(result);
		} else {
			test.onCompleted(result);
		}
	}

	/**
	 * Called when controller comes back from answer.
	 * 
	 * @param messageId
	 *            message id, unique across test sequence
	 * @param answ
	 *            answer: 'false' is 'No'/'cancel' and 'true' is 'Yes/'ok'
	 */
	public void onAnswerFromListener(long messageId, boolean answ) {
		// For both questions, 'false' leads to changing the setting and polling, and 'true' skips
		// the test.
		if(messageId == MSG_ID_WIFI_AIRPLANE_MODE) {
			if(!answ) {
				//toggle airplane mode off and start checking the wifi status.
				togglingAirPlaneMode = true;
				NetworkUtils.setAirplaneMode(false, Diagnostics.get().getCurrentActivity());
				timerForWifiEnableStatus();
			} else {
				//skip test
				cancelTimer();
				test.onSkipped();
			}
		} else if (messageId == MSG_ID_WIFI_ENABLE_Q) {
			if (!answ) {
				// enable Wifi
				NetworkUtils.setWifiEnabled(true, Diagnostics.get().getCurrentActivity());
				timerForWifiEnableStatus();
			} else {
				// skip test
				cancelTimer();
				test.onSkipped();
			}
		} 
		
	}
	
	/**
	 *  Starts the timer for checking Wifi status. 
	 */
	private void timerForWifiEnableStatus() {
		// Polls every 500 ms for up to nSecRemaining ms; a timeout of 10000 gives about 20 checks
		// before onFinish.
		timer = new CountDownTimer(nSecRemaining, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            	 bIsWiFiEnabled = NetworkUtils.isWifiEnabled(Diagnostics.get().ctx);
            	 // The timer != null check keeps a tick that was already queued when the timer was
            	 // cancelled from completing the test again.
            	 if (bIsWiFiEnabled && timer != null) {
            		 cancelTimer();	
            		 result.data = true;
            		 finishWiFienableTest(true);
            	 }           	
            }
            @Override
            public void onFinish() {
               // onFinish reports the final state only if no tick saw wifi on; otherwise the tick
               // has already finished the test.
               if (!bIsWiFiEnabled) {
            	   cancelTimer();
            	   CheckforWifiEnableStatus();            	  
               }
            }
        }.start();
	}
	
	private void showEnableWifiQ() {
		get().getCurrentListener().onMessageToListener(test, MSG_ID_WIFI_ENABLE_Q,
				DiagMessageType.YESORNO, get().ctx
						.getString(R.string.ATTENTION), get().ctx
						.getString(R.string.TEST_WIFI_TURN_ON_Q_TITLE), get().ctx
						.getString(R.string.SKIP), get().ctx
						.getString(R.string.CONTINUE), 0);
	}
	
	private void showAirplaneModeWarning() {
		get().listener.onMessageToListener(test, MSG_ID_WIFI_AIRPLANE_MODE,
				DiagMessageType.YESORNO, get().ctx.getString(R.string.AIRPLANE_MODE_WARNING_TITLE), 
										get().ctx.getString(R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE_API17), 
										get().ctx.getString(R.string.SKIP), 
										get().ctx.getString(R.string.OK), 0);
	}


	/**
	 * Finalizes the test process.
	 */
	void finishWiFienableTest(boolean status) {
		cancelTimer();
		result.data = new Boolean(status);

		if (bShowGUIInTests) {
			processTestGUI(result);
		} else {
			test.onCompleted(result);
		}
	}

	/**
	 * Cancels the counter if it was started
	 */
	private void cancelTimer() {
		// Nulling after cancel means repeated calls do nothing, and it tells the tick callback
		// that polling has ended.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void abort() { }

	@Override
	public void verify() throws ConfigurationException { }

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

	@Override
	public void resume() {
		super.resume();
		// Polling stops only while airplane mode is still on; clearing the flag makes this happen
		// once per toggle.
		if(togglingAirPlaneMode && NetworkUtils.isAirplaneModeOn()) {
			//stop the wifi status timer
			cancelTimer();
			togglingAirPlaneMode = false;
		}
	}
}
