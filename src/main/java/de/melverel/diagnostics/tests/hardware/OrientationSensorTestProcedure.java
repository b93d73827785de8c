package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.List;

import org.xml.sax.Attributes;

/** Orientation Sensor Test
 *  The test features:
 *  1) Uses countdown timer, which checks for the orientation change
 *  2) Asks to enable auto rotation if necessary
 */
public class OrientationSensorTestProcedure extends HardwareTestProcedure {
	private static final long serialVersionUID = -5107573455795967828L;
	/**
	 * Message id that ties the enable-rotation dialog to its answer in onAnswerFromListener.
	 */
	private static final long MSG_ID_ORIENTATION_DISABLED = 456545L;
	/** While true, the next configuration change is counted as a rotation **/
	private static boolean reactToRotation = true;
	/** Timeout timer, which will wait for user to rotate the screen **/
	private transient CountDownTimer timerCountdown;
	/** Indicator that rotation is detected **/
	static boolean bRotationDetected;
	/** Test instructions image icon**/
	protected int imgIconId;
	/**
	 * Timeout in ms; the default 10000 is replaced by the configured value, and verify() requires
	 * it to be above 0.
	 */
	long nTimeoutMsec = 10000;
	private TextView txtTimer;
	private transient LinearLayout lin; //inflated layout
	
	@Override
	public void initialize(Attributes atts) {
		/** Read timeout and test image icon id**/
		nTimeoutMsec = Long.parseLong(XMLUtils.getAttribute(atts, "orientation_timeout", "TestOrientation"));
		// The drawable is resolved by name at load time; getIdentifier returns 0 when no drawable
		// has that name.
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(atts, "test_img_res_name", "TestBrokenPixels"), "drawable", Diagnostics.get().ctx.getPackageName());
	}
	
	@Override
	protected void verify() throws ConfigurationException {
		if(nTimeoutMsec<=0) {
			throw new ConfigurationException("orientation_timeout must be >0!");
		}
	}

	@Override
	public void onAnswerFromListener(long msgId, boolean bSelectedOption1) {
		// Option 1 is the Skip button of showEnableOrientationDialog; the other option turns auto
		// rotation on.
		if(msgId==MSG_ID_ORIENTATION_DISABLED) {
			if(!bSelectedOption1) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				    // On API 23+ writing system settings needs the user-granted write access, so
				    // the settings page is opened instead; resume() repeats the check when the
				    // activity comes back.
				    if(!Settings.System.canWrite(Diagnostics.get().ctx)){
				    	Diagnostics.get().requestPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    	return;
				    }
				  }
				Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
				startTimeoutTimer();
			}
			else {
				skipTest();
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// reactToRotation is static, so runTest resets it; cleanUp clears it so later changes are
		// ignored.
		if(reactToRotation) {//Only allow the first rotation to be counted in
			reactToRotation = false;
			bRotationDetected = true; 
		}
	}
	/** Gets automatically called when a test is run. **/
	@Override
	protected void runTest() {
		if(isOrientationSensorSupported()) {
			// Both flags are static and keep their values from earlier runs, so they are reset
			// before each run.
			bRotationDetected = false;
			reactToRotation = true;		
	
			showInstructions(R.string.ORIENTATION_TEST_INSTRUCTIONS_MESSAGE, imgIconId, R.string.CONTINUE, new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					LayoutInflater lInflater = LayoutInflater.from(gui);
					lin = (LinearLayout) lInflater.inflate(R.layout.test_orientation_neutral, test.testContainer, false);
				    setUpGUIForCustomLayout(lin);    
				    
					 /** Let the sensor decide the screen orientation **/
					Diagnostics.get().getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					txtTimer = (TextView)lin.findViewById(R.id.orientation_timeout_text);				
					checkAutoRotationEnabled();  //start timer within this method							
				}
			});
		}
		else {
			cleanUp();
			onResultImpossible(Diagnostics.get().ctx.getString(R.string.ORIENTATION_SENSOR_NOT_FOUND));
		}
	}
	
	@Override
	public void resume() {
		/** When the activity is resumed - we check again whether auto rotation is enabled **/ 
		if(gui!=null) { 
			//On API 23 and 24 try to enable auto rotation directly and fall back to the check on failure
			if(Build.VERSION.SDK_INT!=23 && Build.VERSION.SDK_INT!=24) {
				checkAutoRotationEnabled();
			}
			else {
				try {
					// Writing without write access throws, and the check path then decides whether
					// to ask the user.
					Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
					startTimeoutTimer();
				}
				catch(Exception all) {
					checkAutoRotationEnabled();
				}
			}
		}
	}
	
	public void checkAutoRotationEnabled() {
		try {
			// getInt throws SettingNotFoundException when the setting is absent, and the test is
			// then reported impossible.
			if(Settings.System.getInt(gui.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
				// Without write access on API 23+ the user is asked; otherwise the setting is
				// written directly.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.System.canWrite(Diagnostics.get().ctx)){
					showEnableOrientationDialog();
				} 
				else {
					Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
					startTimeoutTimer();
				}				
			}
			else {
				startTimeoutTimer();
			}
		} catch (Settings.SettingNotFoundException e) {
			cleanUp();
			resultImpossible();
		}
	}
	
	/** We restore orientation to normal after the rotation is detected or timeout is reached **/	
	private void startTimeoutTimer() {
		stopTimeoutTimer(); //To avoid having several timers "parallel" stop the preceding one
		// The timer runs for nTimeoutMsec plus one second and ticks every 100 ms, so a rotation is
		// noticed within about a tenth of a second; with the default value it runs 11000 ms.
		timerCountdown = new CountDownTimer(nTimeoutMsec+1000, 100) { //one extra second on top of the timeout
			public void onTick(long millisUntilFinished) {				
				if (bRotationDetected == true) { // A device was rotated
					cancel();
					LayoutInflater lInflater = LayoutInflater.from(gui);
					lin = (LinearLayout)lInflater.inflate(R.layout.test_orientation_success,test.testContainer, false);
					setUpGUIForCustomLayout(lin);
										
					lin.findViewById(R.id.btn_orientation_ok).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {							
							resetGUIAfterCustomLayout();
							bRotationDetected = false;
							completeTest(true);
						}				
					});
					// Locking portrait causes another configuration change, but reactToRotation is
					// already false, so it is not counted.
					gui.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //lock it in portrait
				} 
				else {
					if(txtTimer!=null) {
						txtTimer.setText("" + millisUntilFinished/1000);
					}
				}
			}
			public void onFinish() {
				onTimeout();
			}
		 };
		timerCountdown.start();
	}
	
	private void stopTimeoutTimer() {
		if(timerCountdown!=null) {
			timerCountdown.cancel();
			timerCountdown = null;							
		}
	}
	
	/** Restores the orientation when there was no rotation **/
	private void onTimeout() {
		// Does nothing once a rotation was counted or cleanUp ran, because both clear
		// reactToRotation.
		if(reactToRotation) {
			gui.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
			resetGUIAfterCustomLayout();
			if(!bRotationDetected) { //if rotation was not detected - we ask the user if screen can be rotated
				askUserFeedbackSkipOrBad(R.string.ORIENTATION_USER_FEEDBACK_INSTRUCTION, R.string.NO, R.string.YES); 
			}				
		}
	}
	
	public void showEnableOrientationDialog() {
		Diagnostics.get().getCurrentListener().onMessageToListener(this.test, MSG_ID_ORIENTATION_DISABLED, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.TEST_ORIENTATION_SENSOR_TITLE),			
				Diagnostics.get().ctx.getString(R.string.ORIENTATION_DISABLED_MESSAGE),			
				Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.ORIENTATION_ENABLE), 0);
	}
	
	@Override
	protected void skipTest() {			
		gui.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		resetGUIAfterCustomLayout();
		test.onSkipped();
		cleanUp();
	}
	
	@Override
	protected void cleanUp() {
		reactToRotation = false; //Avoids further updates
		stopTimeoutTimer();
	}

	protected void resultImpossible() {
		cleanUp();
		resetGUIAfterCustomLayout();
		gui.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(test!=null) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.ORIENTATION_SETTING_ABSENT));	
		}
	}
	
	/** Checks whether the orientation sensor(s) exist at all **/
	private boolean isOrientationSensorSupported() {
		SensorManager mSensorManager = (SensorManager)Diagnostics.get().ctx.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> lstSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor: lstSensors) {
			// Only this sensor type counts, so an accelerometer alone does not make the test
			// runnable.
			if(Sensor.TYPE_ORIENTATION==sensor.getType()) {
				return true;
			}
		}		
		return false;
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {}

	@Override
	protected void onNestedXMLElementEnded(String localName) {}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	protected void initializeTransientFields() {}
}
