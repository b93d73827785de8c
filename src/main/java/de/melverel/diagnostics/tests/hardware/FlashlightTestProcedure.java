/*
 * Runs a flashlight check: if the device reports a camera flash, it shows instructions, and the
 * user's tap (after the CAMERA permission on API 23+) opens the camera, attaches a tiny preview
 * and puts the flash into torch or on mode. A CountDownTimer then flips the flash on each tick for
 * the configured duration. When it ends, the camera is released, the preview removed and the user
 * asked whether the light worked. Camera parameters are read once into curParams and shared by the
 * on, toggle and autofocus steps. If the camera can't open or no usable flash mode exists, the
 * test completes with a false result.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.gfx.CameraSurfaceView;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.List;

import org.xml.sax.Attributes;

public class FlashlightTestProcedure extends HardwareTestProcedure {
	private static final long serialVersionUID = 7075810888239752113L;

	protected int imgIconId;

	/**
	 * Total run time of the blink timer in milliseconds; verify rejects zero or negative values.
	 */
	private long    nDurationMsec;

	/**
	 * String resource id of the latest failure reason, overwritten by openCamera and
	 * getParamsTorchOrOn.
	 */
	private int nErrorMsgId = R.string.FLASHLIGHT_FEATURE_NOT_FOUND;

	private final String TAG= "FlashLightTest";
	/**
	 * Open camera, or null while closed; releaseCamera resets it to null, and being transient it
	 * is left out of serialization.
	 */
	protected transient Camera mCamera;
	protected CameraSurfaceView mPreview;
	/**
	 * Cached parameters: getCameraParameters fills this once and then returns the same object, so
	 * flash-mode edits made by one step are seen by the others.
	 */
	Parameters curParams = null;

	@Override
	public void initialize(Attributes trActributes) {
		// get xml attributes
		this.nDurationMsec = Long.valueOf(XMLUtils.getAttribute(trActributes, "duration_msec", "TestFlashlight"));
		// getIdentifier yields 0 when no drawable of that name exists in the app package.
		this.imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(
				XMLUtils.getAttribute  (trActributes, "test_img_res_name", "TestBrokenPixels"), "drawable", Diagnostics.get().ctx.getPackageName());
	}

	@Override 
	protected void initializeTransientFields() {
	}

	@Override 
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override 
	protected void verify() throws ConfigurationException {
		if (nDurationMsec <= 0)
			throw new ConfigurationException("duration must be > 0!");
	}

	@Override 
	protected void runTest() {
		// A device without FEATURE_CAMERA_FLASH is reported as skipped, not failed.
		if (isFlashlightSupported()){
			showInstructions ( R.string.FLASHLIGHT_INSTRUCTIONS, imgIconId ,R.string.CONTINUE,
					new View.OnClickListener() {
						public void onClick(View v) {
							// On API 23+ the first tap only requests the permission; the user has
							// to tap again once it is granted to start the test.
							if (Build.VERSION.SDK_INT >= 23 && Diagnostics.get().getCurrentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								Diagnostics.get().checkAndRequestPermission(Diagnostics.get().getCurrentActivity(), Manifest.permission.CAMERA);
							} else {
								// Disabling the button stops a second tap from opening the camera
								// again and starting another timer.
								btnAction.setEnabled(false);
								// A 300 ms tick interval makes the flash flip roughly every 300
								// ms.
								turnFlashlightOnAndScheduleTurnOff(300);
							}
						}
					}
			);
		}else{
			test.onSkipped();
		}
	}

	protected boolean isFlashlightSupported(){
		return Diagnostics.get().ctx.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	protected void turnFlashlightOnAndScheduleTurnOff(int intervalMsec) {
		System.out.println("@@@@@@@@@@@@@@ turnFlashlightOnAndScheduleTurnOff");
		if (turnFlashlightOnSuccess()){
			// With nDurationMsec 3000 and interval 300 the timer ticks about ten times, each tick
			// toggling the flash, then calls onFinish once.
			new CountDownTimer(nDurationMsec, intervalMsec) {
				@Override 
				public void onTick(long millisUntilFinished) {
					turnOnFlashLight();
				}
				@Override 
				public void onFinish() {
					// The camera is released before the question is shown, so it is not held while
					// the user answers.
					turnFlashlightOff();
					// show screen with question to user
					askUserFeedbackGoodOrBad(R.string.FLASHLIGHT_FEEDBACK_Q, R.string.YES, R.string.NO);
				}
			}.start();
		}else{
			Logger.error(TAG,"can't turnFlashlightOn and ScheduleTurnOff");
			TestResult result = new TestResult();
			// false in data marks the test as failed.
			result.data = false;
			test.onCompleted(result);
		}

	}

	protected Parameters getCameraParameters(){
		if (curParams != null)
			return curParams;
		else {
			curParams = mCamera.getParameters();
			return curParams;
		}
	}

	/**
	 * Returns true only when the camera opened and torch or on mode was applied; the preview is
	 * started before the lit mode is set.
	 */
	protected boolean turnFlashlightOnSuccess(){
		if (openCamera()){							

			Parameters params = getCameraParameters();
			// set FLASH_MODE_OFF to be sure there is no leftover from last
			// time setting
			Logger.dbg(TAG,"setting FLASH_MODE_OFF ");
			
			if (params == null)
				return false;
			// Forcing OFF first clears any mode left from an earlier setting.
			params.setFlashMode(Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(params);
			// create and add surface view
			attachSurfaceView();
			// start preview
			mCamera.startPreview();
			// get torch parameter mode
			params = getParamsTorchOrOn(params);
			if (params != null){
				mCamera.setParameters(params);
				tryToEnableAutofocus();
				return true;
			}else{
				// Releases the camera and removes the preview that was just attached, because no
				// lit mode is available.
				turnFlashlightOff();
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Adds a 3x3 pixel camera preview to the activity's content frame, giving the camera a preview
	 * target while staying practically invisible.
	 */
	void attachSurfaceView(){
		// create surface view
		mPreview = new CameraSurfaceView(gui);
		// add it to main view
		FrameLayout rl = (FrameLayout)gui.findViewById(android.R.id.content);
		rl.addView(mPreview);
		// set camera view size
		mPreview.getLayoutParams().height = 3;
		// getLayoutParams is only non-null after addView, so sizing has to come after it.
		mPreview.getLayoutParams().width = 3;
		mPreview.setCamera(mCamera);
	}

	/**
	 * Prefers torch over on and mutates and returns the same params object; returns null with
	 * nErrorMsgId set when neither mode exists.
	 */
	protected Parameters getParamsTorchOrOn(Parameters params){
		System.out.println("@@@@@@@@@@@@@@@@@@ getParamsTorchOrOn");
		List<String> supportedFlashModes = params.getSupportedFlashModes();

		if (supportedFlashModes == null || supportedFlashModes.isEmpty()){
			Logger.error(TAG,"flash mode setting is not supported");
			nErrorMsgId = R.string.FLASHLIGHT_FEATURE_NOT_FOUND;
			return null;
		}
		String newFlashMode;
		// A mode that is already torch is left as is.
		if (Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(params.getFlashMode()))
			Logger.dbg(TAG,"Parameters are already FLASH_MODE_TORCH");
		else if (supportedFlashModes.contains(Parameters.FLASH_MODE_TORCH)){
			newFlashMode = Parameters.FLASH_MODE_TORCH;
			Logger.dbg(TAG,"setting " + "FLASH_MODE_TORCH ");
			params.setFlashMode(newFlashMode);
		}
		else if (supportedFlashModes.contains(Parameters.FLASH_MODE_ON)){
			newFlashMode = Parameters.FLASH_MODE_ON;
			Logger.dbg(TAG,"setting " + "FLASH_MODE_ON");
			params.setFlashMode(newFlashMode);

		}else{
			Logger.error(TAG,"TORCH_MODE or MODE_ON not supported");
			nErrorMsgId = R.string.FLASHLIGHT_NO_TORCH_MODE;
			return null;
		}
		return params;
	}

	protected boolean openCamera()  {
		try{
			mCamera = getCameraInstance();
		}
		catch (Exception e) {
			// Exceptions from opening go to onException instead of the null branch below.
			onException(e);
			return false;
		}
		// check if mCamera access is possible
		if (mCamera == null){
			Logger.error(TAG,"Opened mCamera is null");
			nErrorMsgId = R.string.FLASHLIGHT_NO_CAMERA;
			return false;
		}
		return true;
	}

	protected Camera getCameraInstance() {
		// An already open camera is returned as is, so a second call does not open it twice;
		// Camera.open failures become null.
		if (mCamera == null) {
			Logger.info(TAG, "opening mCamera");
			try {
				return Camera.open();
			} catch (Exception e) {
				Logger.error(TAG, "CameraImageTest Error: " + e);
				return null;
			}
		} else {
			Logger.dbg("CameraTest", "mCamera already opened... do nothing");
			return mCamera;
		}

	}

	/**
	 * Toggles rather than only switching on: a lit flash goes off, an unlit one goes to torch or
	 * on.
	 */
	protected void turnOnFlashLight() {
		System.out.println("@@@@@@@@@@@@@@@@@@@ toggleFlashLight");
		if (mCamera == null){
			return;
		}
		Camera.Parameters p;
	    try {
	    	p = getCameraParameters();
	    }catch (Exception e){
	    	// If the parameters can't be read, this tick changes nothing.
	    	return;
	    }
	    String flashMode = p.getFlashMode();
		if (isFlashlightOn(flashMode)) {
	        // switch flash off
	        Logger.dbg(TAG,"setting " + "FLASH_MODE_OFF");
	        p.setFlashMode(Parameters.FLASH_MODE_OFF);
	    } else {
	        // try to turn flash on in 'TORCH' or 'ON' mode
	        p = getParamsTorchOrOn(p);
	    }
	    mCamera.setParameters(p);
	    
	}

	/**
	 * Torch and on both count as lit, compared ignoring case; a null mode counts as off.
	 */
	protected boolean isFlashlightOn(String flashMode) {
		boolean flashModeTorch = Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(flashMode);
		boolean flashModeOn = Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode);
		return flashModeTorch || flashModeOn;
	}

	/**
	 * Assumes attachSurfaceView ran, since removeSurfacePreview dereferences mPreview.
	 */
	protected void turnFlashlightOff(){
		releaseCamera();
		removeSurfacePreview();
	}

	/**
	 * Only reads and logs the current focus mode; no focus setting is changed.
	 */
	protected void tryToEnableAutofocus() {
		if (isAutofocusSupported()){
			Logger.dbg(TAG,"Autofocus supported");
			
			Parameters params = getCameraParameters();
			Logger.dbg(TAG,"focusMode: " + params.getFocusMode());
		}
		else
			Logger.dbg(TAG,"Autofocus unsupported. Do nothing.");
	}

	
	private boolean isAutofocusSupported(){
		return Diagnostics.get().ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	protected void releaseCamera(){
		if (mCamera != null) {
			Logger.info( TAG,"releasing mCamera");
			// The preview is stopped and its callback cleared before release; mCamera becomes null
			// so the next getCameraInstance opens a fresh camera.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		} else {
			Logger.info(TAG, "releaseCamera: mCamera already null");
		}
	}

	protected void removeSurfacePreview(){
		Logger.dbg(TAG,"removing mPreview");
		// Detaches the camera from the view before hiding it and removing it from its parent.
		mPreview.setCamera(null);
		mPreview.setVisibility(View.GONE);
		// remove view from its parent
		if( mPreview.getParent() != null )
			((ViewGroup)mPreview.getParent()).removeView(mPreview);
	}

	@Override public int getTestImgIconId() {
		return imgIconId;
	}

	@Override 
	protected void onNestedXMLElementStarted(String localName, Attributes trAttributes) {
		// this test has no sub elements
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
		// this test has no sub elements
	}
}
