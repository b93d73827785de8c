/*
 * Checks the vibration motor by vibrating for a configured time when the user presses the action
 * button, then asking whether they felt it. initialize reads the duration and the icon, and verify
 * rejects a duration that is zero or less. runTest shows the instructions; the button's click
 * handler vibrates and posts the yes/no question on the handler after the same duration. cleanUp
 * drops any pending question and cancels the vibration.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Class to test if Vibration is working, the user just has to feel if the device vibrated &
 * confirm this.
 */
public class VibrationTestProcedure extends HardwareTestProcedure
{
	
	private static final long serialVersionUID = -5628033301652626090L;

	private transient Handler handler;
	protected int imgIconId;
	/**
	 * Default 2000 ms until initialize overwrites it; the same value sets both how long the motor
	 * runs and how long before the question appears.
	 */
	private long nVibrationDurationMsec = 2000;


	@Override
	public void initialize(Attributes attr)
	{
		// Long.valueOf throws NumberFormatException on a non-numeric attribute, and this line is
		// outside the try block.
		nVibrationDurationMsec = Long.valueOf(XMLUtils.getAttribute(attr, "vibration_duration_msec", "VibrationTest"));
		
		// getIdentifier returns 0 when the package has no drawable of that name.
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attr, "test_img_res_name", "TestBrokenPixels"), "drawable",
				Diagnostics.get().ctx.getPackageName());
		// Any exception while reading the optional custom view attributes is swallowed, so those
		// fields keep their previous values.
		try  
		{  
			nCustomRunningViewId = XMLUtils.getAttribute(attr, "custom_layout_id_running", test.getName());
			customTextRunning = XMLUtils.getAttribute(attr, "custom_text_when_running", test.getName());
		}  
		catch(Exception e)  
		{
		}  
		
	}

	public void verify() throws ConfigurationException
	{
		
		if (nVibrationDurationMsec <= 0)
			throw new ConfigurationException("vibration_duration_msec must be > 0!");
		
	}
	
	
	@Override
	protected void runTest()
	{
		showInstructions(R.string.VIBRATION_CHECK_MESSAGE, imgIconId, R.string.VIBRATION_VIBRATE,
		new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabling the button first stops repeated taps from starting several vibrations
				// and several pending questions.
				btnAction.setEnabled(false);
				vibrate();
				// When a service is missing, vibrate has already called skipTest, so nothing more
				// is scheduled.
				if (!servicesAvailable())
					return;
				showFeebackQAfterDelay();
				setUpConfiguredRunningViewOpt();
			}
		});
	}
	
	private boolean servicesAvailable()
	{
		Context ctx = Diagnostics.get().ctx;
		return ctx.getSystemService(Context.VIBRATOR_SERVICE) != null && ctx.getSystemService(Context.AUDIO_SERVICE) != null;
	}

	private void vibrate()
	{
		Vibrator v = (Vibrator) Diagnostics.get().ctx.getSystemService(Context.VIBRATOR_SERVICE);
		AudioManager am = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
		if (v == null || am == null)
		{
			skipTest();
			return;
		}
		else
		{
			// The ringer and notification vibrate settings are saved, forced on for the vibrate
			// call and restored right after it returns.
			int nRingerVibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			int nNotificationVibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
			v.vibrate(nVibrationDurationMsec);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, nRingerVibrate);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, nNotificationVibrate);
		}
	}

	private void showFeebackQAfterDelay()
	{
		// cleanUp sets handler to null, so it is recreated here when needed.
		if (handler == null)
			handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// If the whole run has ended before the delay elapses, the question is not shown.
				if (Diagnostics.get().allTestsFinished)
					return;
				else
				{
					resetGUIAfterCustomLayout();
					askUserFeedbackGoodOrBad(R.string.VIBRATION_Q, R.string.YES, R.string.NO);
				}
			}
		}, nVibrationDurationMsec);
		 
	}
	    
	@Override
	protected void cleanUp()
	{
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		Vibrator vibrator = (Vibrator) Diagnostics.get().ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.cancel();
	}
	@Override
	protected void initializeTransientFields()
	{
		// handler is transient, so it is not restored on deserialization and is created here.
		handler = new Handler();
		
	}
	
	// **************** helper methods for XML parser *******
	@Override
	public void onNestedXMLElementStarted(String qName, Attributes attributes)
	{
	}
	
	@Override
	public void onNestedXMLElementEnded(String qName)
	{
	}
	
	
	@Override
	public int getTestImgIconId()
	{		
		return imgIconId;
	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		return true;
	}
}
