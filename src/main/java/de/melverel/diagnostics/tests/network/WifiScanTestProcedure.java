/*
 * Checks whether the current Wifi channel matches the suggested one. run registers a local
 * broadcast receiver and sends ACTION_SCAN_SSID, shows a progress message with a skip option, and
 * starts a timer that ticks every 500 ms. The receiver takes the ACTION_SSID_RESULTS list, asks
 * WifiChannelUtils for a suggested channel, and passes when the two channels are equal. The
 * isGettingWifiInfo flag is shared between the receiver and the timer. cleanUp cancels the timer
 * and unregisters the receiver, and the receiver, the timeout, abort and the skip answer each call
 * it.
 */
package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.bShowGUIInTests;
import static de.melverel.diagnostics.engine.Diagnostics.get;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.WifiChannelUtils;
import de.melverel.diagnostics.utils.network.WifiInfoObject;
import de.melverel.diagnostics.utils.network.WifiSuggestedChannel;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;

/**
 * Receives data about wifi networks and their channels, and returns if current
 * channel is good enough or not. This is not a user test.
 * 
 */
public class WifiScanTestProcedure extends TestProcedure {

	private static final long serialVersionUID = 4755123752209217419L;

	/** Identifier for the progress message shown while scanning, which offers to skip the test */
	private static final int MSG_ID_PROGRESS_WIFI_CHANNEL_SCAN = 2342999;
	/**
	 * Request broadcast sent by run. The receiver only reacts to an ACTION_SSID_RESULTS answer
	 * that carries the list under EXTRA_KEY_SSID_RESULTS.
	 */
	public static final String ACTION_SCAN_SSID = "de.melverel.diagnostics.ACTION_SCAN_SSID";
	public static final String ACTION_SSID_RESULTS= "de.melverel.diagnostics.ACTION_SSID_RESULTS";
	public static final String EXTRA_KEY_SSID_RESULTS= "key_ssid_results";

	/**
	 * The last received network list. It is also attached to the result as additionalData.
	 */
	ArrayList<WifiInfoObject> wifiList;
	WifiSuggestedChannel wsc;

	private int currentChannel;
	
	private int suggestedChannel;

	/**
	 * Milliseconds counted by the timer ticks. run resets it to zero.
	 */
	private int timeout;

	/**
	 * Set to null by cleanUp. The timer task checks for null so it stops working after cleanup.
	 */
	private Timer waitingTimer;

	/**
	 * Receiver for the wifi scan results
	 */
	private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored and leave the timer running.
			if(intent.getAction().equals(ACTION_SSID_RESULTS)){
				isGettingWifiInfo = false;
				wifiList = (ArrayList<WifiInfoObject>) intent.getSerializableExtra(EXTRA_KEY_SSID_RESULTS);
				TestResult result = new TestResult();
				// A missing list ends the test as impossible and reports no channel data.
				if(wifiList == null){
					cleanUp();
					test.onResultImpossible(get().ctx.getString(R.string.TEST_SKIPPED_MESSAGE));
				}
				else{
					wsc = WifiChannelUtils.GetSuggestedChannel(wifiList, true, false);
					currentChannel = wsc.cc;
					suggestedChannel = wsc.sc;
					// The test passes only when the two channels are equal. For example, current 6
					// and suggested 11 give false and a comment ending in "6, ... 11".
					result.data = new Boolean(currentChannel == suggestedChannel);
					result.comment = get().ctx.getString(R.string.WIFI_CHANNELS_CURRENT) + ": " + currentChannel + ", " + get().ctx.getString(R.string.WIFI_CHANNELS_BETTER) + ": " + suggestedChannel;
					result.readableResult = result.comment;
					result.additionalData = wifiList;
				    cleanUp();
					if (bShowGUIInTests) {
						processTestGUI(result);
					} else {
						test.onCompleted(result);
					}	
				}
				
				cleanUp();
			    
			}
			
		}
	};
	/**
	 * Cleared by the receiver or by the timeout; run sets it back to true.
	 */
	private boolean isGettingWifiInfo = true;

	public void initialize(Attributes attributes) {
	
	}

	@Override
	public void run() {
		isGettingWifiInfo = true;
		IntentFilter filter = new IntentFilter();
        filter.addAction(WifiScanTestProcedure.ACTION_SSID_RESULTS);
		// The receiver is registered before the request is sent, so an answer that comes at once
		// is still caught.
		LocalBroadcastManager.getInstance(get().ctx).registerReceiver(wifiScanReceiver, filter);
		LocalBroadcastManager.getInstance(get().ctx).sendBroadcast(new Intent(WifiScanTestProcedure.ACTION_SCAN_SSID));
		
		// The progress message is shown only when a listener exists. Its SKIP answer comes back
		// through onAnswerFromListener.
		if (get().getCurrentListener() != null) {
			// show "Please wait" dialog 
			get().getCurrentListener().onMessageToListener(test, MSG_ID_PROGRESS_WIFI_CHANNEL_SCAN,
					DiagMessageType.PROGRESS, 
					"", 
					get().ctx.getString(R.string.PLEASE_WAIT),
					get().ctx.getString(R.string.SKIP), "", 0);
		}
			
		timeout = 0;
		waitingTimer = new Timer();
		// The first tick runs at once and the next ones follow every 500 ms, on the Timer's own
		// thread.
		waitingTimer.schedule(new TimerTask() {
	      @Override
	      public void run() {
	        // A local copy is used because cleanUp can set the field to null from another thread
	        // while this tick runs.
	        Timer timer = waitingTimer;
	        if (timer == null) return;
	        
	        if (isGettingWifiInfo) {
	          timeout += 500;
	          
	          // 8000 ms at 500 ms per tick means about 16 waiting ticks before the test gives up.
	          if (timeout >= 8000) {
	            isGettingWifiInfo = false;
	            timer.cancel();
	            LocalBroadcastManager.getInstance(get().ctx).unregisterReceiver(wifiScanReceiver);
	            test.onResultImpossible("Wifi scan took too long to complete");
	          }
	        } else {
	          // The answer cleared the flag; it can come before the timer starts, since showing
	          // the progress message delivers pending local broadcasts at once.
	          cleanUp();
	        }
	      }
		}, 0, 500);
	}

	@Override
	public void abort() {
		cleanUp();
	}

	@Override
	public void verify() throws ConfigurationException {

	}

	@Override
	protected void initializeTransientFields() {

	}

	@Override
	public void onNestedXMLElementStarted(String localName,
			Attributes attributes) {

	}


	@Override
	public void onNestedXMLElementEnded(String localName) {

	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void onAnswerFromListener(long messageId, boolean answ) {
		// Skipping stops the timer and the receiver before the test is marked skipped, so a late
		// scan result can no longer report.
		if (messageId == MSG_ID_PROGRESS_WIFI_CHANNEL_SCAN) {			
				cleanUp();
				test.onSkipped();
		}
	}

	private void cleanUp() {
		// The field is set to null before the cancel, so a tick that is already running sees null
		// and returns.
		Timer timer = waitingTimer;
		waitingTimer = null;
		if (timer != null) {
			timer.cancel();
		}
		if(wifiScanReceiver != null){
			LocalBroadcastManager.getInstance(get().ctx).unregisterReceiver(wifiScanReceiver);
		}
	}
}
