/*
 * Checks that mobile data is enabled while WiFi is off, and walks the user through dialogs to
 * reach that state. run() rules out airplane mode and a missing SIM, then either completes at once
 * or asks the user to turn WiFi off or enable mobile data. Each answer comes back through
 * onAnswerFromListener, keyed by message ID. Enabling opens the system settings, and waitForChange
 * polls for mobile data until nTimeoutMsec runs out. A detected change, found either by polling or
 * when the user returns from settings, leads to a delayed completion. cancelTimer is the shared
 * teardown for skipping, aborting and completing.
 */
package de.melverel.diagnostics.tests.network;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DeviceStateSnapshot;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MobileDataEnabledTestProcedure extends TestProcedure {

	/**
	 * Request code passed to startActivityForResult, so onActivityResult can tell that the user
	 * came back from the settings screen.
	 */
	private static final int ENABLE_RESULT = 596;
	private static final long serialVersionUID = 1045826077088349091L;
	/**
	 * The timer, handler and runnable are created where they are used, not in
	 * initializeTransientFields, so each can still be null when cancelTimer checks it.
	 */
	private transient CountDownTimer waitTimer;
	private transient Handler completeHandler;
	private transient Runnable completeRunnable;
	
	/** Timeout in msec to wait for mobile data to come up */
	private long nTimeoutMsec = 15000;

	/**
	 * Each dialog gets its own ID so onAnswerFromListener can tell which question the user
	 * answered.
	 */
	private static final long MSG_ID_ENABLE_MOBILE_DATA_TEST = 45645;
	private static final long MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST = 3456354;
	private static final long MSG_ID_MOBILE_DATA_FAIL = 5343634;
	private static final long MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE = 43534;
	private static final long MSG_ID_MOBILE_DATA_NOT_ENABLED = 5343604;
	final private String TAG = "MobileDataEnabled";
    /**
     * True from waitForChange until mobile data is first seen enabled. onTick, onActivityResult
     * and onFinish all check it, so completion is scheduled once and the failure alert appears
     * only while still waiting.
     */
    private boolean bIsWaitingForMobileData;
    /**
     * Set by showDisableWiFiQ. After WiFi is switched off, true means wait for the change and
     * false means go on to ask for mobile data.
     */
    private boolean bWaitForChange;
    
	@Override
	public void initialize(Attributes attributes) {
		// Long.valueOf throws NumberFormatException on a non-numeric attribute, and verify() then
		// rejects values of zero or less.
		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attributes, "timeout_msec", TAG));
	}

	@Override
	public void verify() throws ConfigurationException {
		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("'timeout_msec' in MobileDataEnabledTest must be >0!");
	}

	@Override
	public void run() {
		// Without a SIM, or with airplane mode on, mobile data cannot come up, so no dialog is
		// offered.
		if (NetworkUtils.isAirplaneModeOn() || !SIMUtils.isSimDetected(Diagnostics.get().ctx)) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.TEST_IMPOSSIBLE_STD_MESSAGE));
			return;
		}
		
		boolean bIsMobileDataEnabled = NetworkUtils.isMobileDataEnabled(
				Diagnostics.get().ctx.getApplicationContext());
		boolean bIsWiFiOn = NetworkUtils.isWifiEnabled(Diagnostics.get().ctx);
		DeviceStateSnapshot.takeSnapshot(); // remember current network state
		
		// For example, mobile data on with WiFi on and the GUI shown leads to
		// showDisableWiFiQ(true); once the user agrees, WiFi is switched off and waitForChange
		// starts. Without a GUI, every state except mobile on with WiFi off completes with false.
		if (bIsMobileDataEnabled && !bIsWiFiOn) 
			completeTest(true);
		else if(!Diagnostics.bShowGUIInTests)
			completeTest(false);
		else if (bIsMobileDataEnabled && bIsWiFiOn) 
			showDisableWiFiQ(true);
		else if (!bIsMobileDataEnabled && !bIsWiFiOn) 
			showEnableMobileQ();
		else if (!bIsMobileDataEnabled && bIsWiFiOn) 
			showDisableWiFiQ(false);
		else {
			Logger.error(TAG, "undefined state of WiFi or Mobile Data");
			completeTest(false);
		}
	}

	@Override
	public void onAnswerFromListener(long msgID, boolean bNoOrCancel) {
		if (msgID == MSG_ID_ENABLE_MOBILE_DATA_TEST) {
			if (!bNoOrCancel) {
					// The settings screen is launched first, then the progress dialog is shown and
					// the poll timer starts.
					jumpToSettingsToEnableMobile();
					waitForChange(R.string.MOBILE_DATA_ENABLING_MESSAGE);
			} else
				test.onResultImpossible(Diagnostics.get().ctx
						.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_ENABLE));
		} else if (msgID == MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST) {
			if (!bNoOrCancel){
				NetworkUtils.setWifiEnabled(false, Diagnostics.get().getCurrentActivity());
				if (bWaitForChange)
				waitForChange(R.string.MOBILE_DATA_DISABLING_WIFI_MESSAGE);
				else
					showEnableMobileQ();
			}else {
				// The user refused to switch WiFi off. Acknowledging this info dialog returns
				// MSG_ID_MOBILE_DATA_NOT_ENABLED, which ends the test as impossible.
				Diagnostics.get().getCurrentListener().onMessageToListener(this.test, MSG_ID_MOBILE_DATA_NOT_ENABLED,
						DiagMessageType.INFO,
						Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_TITLE),
						Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI),
						Diagnostics.get().ctx.getString(R.string.OK), "", 0);
			}
		} else if (msgID == MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE) {
			// The Skip button of the wait dialog stops polling and skips the test.
			this.skipTest();
		} else if (msgID == MSG_ID_MOBILE_DATA_FAIL) {
			// After the timeout alert, the result depends on an actual mobile connection, not just
			// the enabled setting.
			if (NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx.getApplicationContext()))
					completeTest(true);
			else
				completeTest(false);
		} else if(msgID == MSG_ID_MOBILE_DATA_NOT_ENABLED)
			test.onResultImpossible(Diagnostics.get().ctx
					.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI));
	}

	// ask if the user wants to enable it now
	private void showEnableMobileQ() {
		Diagnostics.get()
				.getCurrentListener()
				.onMessageToListener(this.test, MSG_ID_ENABLE_MOBILE_DATA_TEST, DiagMessageType.YESORNO,
						Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_DIALOG_TITLE),
						Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_DIALOG_MESSAGE),
						Diagnostics.get().ctx.getString(R.string.SKIP),
						Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
	}

	// Opens the settings for the user to enable mobile data
	private void jumpToSettingsToEnableMobile() {
		try {
			final Intent i;
			i = new Intent();
			// Targets the data usage screen directly. On SDK 20 and below, the generic wireless
			// settings action is started instead.
			i.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
			Diagnostics.get().getCurrentActivity()
					.startActivityForResult(Build.VERSION.SDK_INT <= 20? new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS ) : i,
							ENABLE_RESULT); // Needed to detect that activity was left
		} catch (Exception e) {
			// A failed launch is only logged. The caller still shows the wait dialog, so the
			// timeout alert follows later.
			e.printStackTrace();
			Logger.error(TAG, "can't jump to mobile Data settings");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ENABLE_RESULT) {
			// The non-short-circuit & evaluates both sides, but the completion runs only while
			// still waiting.
			if (NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx) & bIsWaitingForMobileData) {
				this.onMobileDataEnabled();
				bIsWaitingForMobileData = false;
				if (waitTimer != null) {
					waitTimer.cancel();
				}
			}
		}
	}

	private void showDisableWiFiQ(boolean WiFi) {

		// If mobile data is already enabled, only wait for the change after WiFi is turned off
		bWaitForChange = WiFi ? true : false;
		Diagnostics.get()
				.getCurrentListener()
				.onMessageToListener(this.test, MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST, DiagMessageType.YESORNO,
						Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_TITLE),
						Diagnostics.get().ctx.getString( R.string.MOBILE_DISABLE_WIFI_MESSAGE),
						Diagnostics.get().ctx.getString(R.string.SKIP),
						Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
	}

	private void waitForChange(int message) {
		// Start timer and wait for mobile data to come up
		bIsWaitingForMobileData = true;
		// With the default 15000 ms and a 2000 ms interval, mobile data is checked about every two
		// seconds until the timer ends.
		waitTimer = new CountDownTimer(nTimeoutMsec, 2000) {

			public void onTick(long millisUntilFinished) {

				if (NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx.getApplicationContext()))
					if (bIsWaitingForMobileData) {
						onMobileDataEnabled();
						bIsWaitingForMobileData = false;
					}
			}

			public void onFinish() {
				// onFinish runs only if onMobileDataEnabled never cleared the flag through
				// cancelTimer, so the alert appears only on a real timeout.
				if (bIsWaitingForMobileData) {
					// Stop the wait if timer runs out
					showalertWhenMobileDataDisabled();
				}
			}
		}.start();

		Diagnostics.get().getCurrentListener()
				.onMessageToListener(test, MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE, DiagMessageType.PROGRESS,
						Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
						Diagnostics.get().ctx.getString(message),
						Diagnostics.get().ctx.getString(R.string.SKIP), "", 0);
	}

	private void onMobileDataEnabled() {

		// cancelTimer stops polling, drops any earlier pending completion and clears
		// bIsWaitingForMobileData, so neither the timeout alert nor a second completion fires.
		this.cancelTimer();
		(completeHandler = new Handler()).postDelayed(completeRunnable = new Runnable() {

			@Override
			public void run() {
				completeTest(true);
			}
		}, 4000); // Just wait a bit for the related subsystems to catch up.

	}

	private void cancelTimer() {
		if (waitTimer != null) {
			waitTimer.cancel();
			waitTimer = null;
		}
		if (completeHandler != null)
			completeHandler.removeCallbacks(completeRunnable);
		bIsWaitingForMobileData = false;
	}

	/**
	 * data carries the Boolean outcome. readableResult and comment are filled only when enabled,
	 * so a false result carries neither text.
	 */
	void completeTest(boolean isEnabled) {

		TestResult result = new TestResult();

		result.data = isEnabled;
		if (isEnabled) {
			result.readableResult = Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLED_IN_SETTINGS);
			result.comment = Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLED_IN_SETTINGS_LONG);

		} 
		if(Diagnostics.bShowGUIInTests)
			this.processTestGUI(result);
		else
			test.onCompleted(result);
	}

	private void skipTest() {

		this.cancelTimer();
		test.onSkipped(); 
	}

	@Override
	public void abort() {
		// Stops polling and any pending delayed completion, without reporting a result.
		this.cancelTimer();
	}

	private void showalertWhenMobileDataDisabled() {
		Diagnostics
				.get()
				.getCurrentListener()
				.onMessageToListener(this.test, MSG_ID_MOBILE_DATA_FAIL, DiagMessageType.INFO,
						Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_DISABLING_WIFI_HEADER),
						Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_FAIL_MESSAGE),
						Diagnostics.get().ctx.getString(R.string.OK), "", 0);
	}

	@Override
	public void onNestedXMLElementEnded(String uri) {}

	@Override
	public void onNestedXMLElementStarted(String uri, Attributes attributes) {}

	@Override
	protected void initializeTransientFields() {}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}
}
