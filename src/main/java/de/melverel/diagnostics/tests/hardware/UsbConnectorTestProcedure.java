package de.melverel.diagnostics.tests.hardware;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * The @link {@link UsbConnectorTestProcedure} class extends HardwareTestProcedure to test if the
 * USB pins are okay.
 */
public class UsbConnectorTestProcedure extends HardwareTestProcedure
{
	private static final long serialVersionUID = 9090193257318146874L;
	private static final long MSG_ID_USB_TEST_CONNECT = 876856;
	private static final long MSG_ID_USB_TEST_RECONNECT = 3564;
	private static final long MSG_ID_USB_TEST_OK = 4363456;
	private static final long MSG_ID_USB_TEST_FAIL = 3454;
	
	private transient Handler handler;
	private transient Runnable runClosePopupAndTestCompletion;
	private long msCompleteTestAfterClosingPopup = 200;
	
	private boolean isTestSuccessful = false; //default false until test is completed
	private String TAG = "UsbConnectorTest";
	
	public void initialize(Attributes attr)
	{

	}

	public void verify() throws ConfigurationException
	{

	}
	
	/**
	 * optionSelected is true for the first button (Skip) of the yes/no dialogs. Answers to the
	 * success popup are ignored because the delayed runnable reports that result.
	 */
	@Override
	public void onAnswerFromListener(long id, boolean optionSelected)
	{
		// The first failed check gives the user a second chance through the reconnect dialog. Only
		// the second failure reaches the fail dialog.
		if (id == MSG_ID_USB_TEST_CONNECT)
		{
			if (!optionSelected) // user pressed continue
			{
				if (isCableConnected())
				{
					isTestSuccessful = true;
					completeTest(true);
				}
				else
				{
					showReconnectDialog();
				}
			}
			else // user pressed skip
			{
				skipTest();
			}
		}
		else if (id == MSG_ID_USB_TEST_RECONNECT)
		{
			if (!optionSelected) // user pressed continue
			{
				if (isCableConnected())
				{
					isTestSuccessful = true;
					completeTest(true);
				}
				else
				{
					isTestSuccessful = false;
					showFailDialog();
				}
			}
			else // user pressed skip
			{
				skipTest();
			}
		}
		else if (id == MSG_ID_USB_TEST_FAIL)
		{	
			// Either button of the fail dialog reports a failure.
			completeTest(false);
		}
	}
	
	/**
	 * Hide the btnAction button, then complete the test if a USB cable is already connected,
	 * otherwise ask the user to connect one.
	 */
	protected void runUSBCheck()
	{
		// now disable manual completion
		gui.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// This is only posted to the UI thread, so the cable check below can run before
				// the button is hidden.
				btnAction.setVisibility(View.GONE);
			}
		});
		
		if (isCableConnected())
		{
			isTestSuccessful = true;
			completeTest(true);
		}
		else
		{
			Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_USB_TEST_CONNECT, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.TEST_USB_CONNECTOR_TITLE),Diagnostics.get().ctx.getString(R.string.USB_INSTRUCTIONS), Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
		}
	}
	/**
	 * Check with the ContextWrapper if a cable is connected via Intent.
	 */
	public static boolean isCableConnected()
	{
		// read the sticky intent without registering a receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_UMS_CONNECTED);
		// With a null receiver, registerReceiver only returns the last sticky broadcast matching
		// the filter and registers nothing.
		Intent intent = Diagnostics.get().ctx.registerReceiver(null, filter);

		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) // current android devices
		{
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Only USB power counts. AC or wireless charging returns false.
			if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
				return true;
		}
		else if (intent.getAction().equals(Intent.ACTION_UMS_CONNECTED)) // older android
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Ask the user to reconnect the USB cable.
	 */
	private void showReconnectDialog()
	{
		Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_USB_TEST_RECONNECT, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.TEST_USB_CONNECTOR_TITLE),Diagnostics.get().ctx.getString(R.string.USB_RECONNECT), Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
	}
	
	private void showFailDialog()
	{
		// The button order here is the reverse of the yes/no dialogs. Since both buttons are
		// handled alike, this has no effect.
		Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_USB_TEST_FAIL, DiagMessageType.ERROR, Diagnostics.get().ctx.getString(R.string.TEST_USB_CONNECTOR_TITLE),Diagnostics.get().ctx.getString(R.string.USB_BROKEN), Diagnostics.get().ctx.getString(R.string.CONTINUE), Diagnostics.get().ctx.getString(R.string.SKIP), 0);
	}

	/**
	 * Complete the test. If the test passed and {@link Diagnostics#bShowGUIInTests} is
	 * enabled, a success popup is shown first and the result is reported afterwards.
	 *
	 * @param bPassed {@code true} if test was successful, {@code false} otherwise
	 */
	@Override
	protected void completeTest(boolean bPassed)
	{
		// Failures, and passes without GUI, are reported at once. Only a pass with GUI gets the
		// popup delay.
		if (bPassed && Diagnostics.bShowGUIInTests)
		{
			showSuccessPopupAndReportResult();
		}
		else
		{
			reportResultImmediately(bPassed);
		}
	}
	
	private void reportResultImmediately(boolean bPassed)
	{
		TestResult res = new TestResult();
		res.data = bPassed;
		// With no test attached, the result is only logged and dropped.
		if (test != null)
		{
			test.onCompleted(res);
		}
		else
		{
			Logger.error(TAG, "trying to reportResult but test is null");
		}
	}
	
	private void showSuccessPopupAndReportResult()
	{
		Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_USB_TEST_OK, DiagMessageType.INFO,
				Diagnostics.get().ctx.getString(R.string.USB_CONNECTOR_OK_TITLE),
				Diagnostics.get().ctx.getString(R.string.USB_CONNECTOR_OK_BODY),
				Diagnostics.get().ctx.getString(R.string.OK), "", 0);
		
		// Example: the popup stays 3000 ms, then the runnable waits
		// msCompleteTestAfterClosingPopup (200 ms). The result arrives about 3200 ms after the
		// pass.
		closePopupAndCompleteTestAfter(3000);
	}
	
	private void closePopupAndCompleteTestAfter(long msCloseAfter)
	{
		// handler and the runnable are transient and exist only after initializeTransientFields
		// has run.
		handler.postDelayed(runClosePopupAndTestCompletion, msCloseAfter);
	}

	/**
	 * Remove all pending callbacks and mark the test as skipped.
	 */
	@Override
	protected void skipTest()
	{
		// Clearing the handler drops a pending delayed report, so a skip is never followed by a
		// late completion.
		handler.removeCallbacksAndMessages(null);
		test.onSkipped();
	}

	protected void runTest()
	{
		runUSBCheck();
	}
	
	@Override
	public int getTestImgIconId()
	{
		return 0;
	}
	
	// ************* helper methods for XML Parser *********
	
	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}
	
	@Override
	public void onNestedXMLElementStarted(String qName, Attributes attributes)
	{
	}

	@Override
	protected void initializeTransientFields()
	{
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		handler = new Handler();
		
		runClosePopupAndTestCompletion = new Runnable()
		{
			public void run()
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// isTestSuccessful is read when this runs, not when it was posted.
						reportResultImmediately(isTestSuccessful);
					}
				}, msCompleteTestAfterClosingPopup);
			}
		};
	}
	
	@Override
	public void onNestedXMLElementEnded(String qName)
	{
	}

	@Override
	public void abort()
	{
		
	}
	
}
