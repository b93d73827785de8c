/*
 * Runs a staged touchscreen check that asks the user to tap and release with one, then two, then
 * three fingers, drawing a filled circle at each recorded finger position on a full-screen bitmap.
 * runTest first rejects devices without the multitouch feature. After an instruction screen it
 * builds the view, resets every step flag and starts a per-step countdown. onTouch advances the
 * step on matching release events, stops that countdown and starts a short popup delay whose end
 * either completes the test or prompts for the next finger count. If a step countdown expires
 * first, the user is asked for feedback instead, and completeTest runs its completion logic only
 * once per run.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MultitouchTestProcedure extends HardwareTestProcedure implements
		OnTouchListener {

	private static final long serialVersionUID = -3057374479253436471L;

	/**
	 * Both values are in milliseconds and come from configuration: the popup delay separates a
	 * recognised step from the next prompt or from completion, and the other bounds each step's
	 * wait.
	 */
	long nPopUpTimeoutMsec, nTimeoutMsec;
	private transient TextView txtSecondsRemaining;
	private int nScreenWidth, nScreenHeight;
	private int nPercentOfScreenWidth = 12; // of screen width
	int nTouchCircleRadiusPx = 50; // recomputed from percentage
	private String TAG="MultitouchProcedure";
	protected int imgIconId;
	public static final long MSG_ID_MULTITOUCH_OK = 245;

	final int max_touch = 1000; //assumed 1e3 the max. multi-touch simulateneously detectable
	/**
	 * Touch positions indexed by pointer id, which onTouch fills in after its step checks.
	 */
	float x[], y[];
	transient Bitmap bmpCanvas;
	/**
	 * isTouch[0..2] mark which steps succeeded and decide how many circles drawCircles paints;
	 * ONEfinger and TWOfinger stay true until their step passes, which enforces the step order in
	 * onTouch.
	 */
	boolean isTouch[], ONEfinger = true, TWOfinger = true, twoFingersDetected = false, threeFingersDetected = false;
	private int nOverlayColor;
	private transient ImageView imgView;
	private transient CountDownTimer fingerPressTimer;
	private transient TextView txtBigInstructions;
	private transient Canvas canvas;
	transient Paint paint;
	private float circleRadius;
	private transient RelativeLayout lin;
	
	/** The number of fingers that at least should be detected for test success*/
	private int touchCountToBeSuccess = 3;
	/**
	 * A 1-based step counter; detectOneMoreFinger subtracts one from it to index
	 * INSTRUCTIONS_AT_STEP, so it must stay within 1..3.
	 */
	protected int numFingersToDetect = 1;
	private static final int[] INSTRUCTIONS_AT_STEP={
		R.string.MULTITOUCH_1_FINGER,
		R.string.MULTITOUCH_2_FINGERS,
		R.string.MULTITOUCH_3_FINGERS
	};
	private TestResult result = new TestResult();
	
	/**
	 * Guards completeTest so the result is reported once per run, even if the timeout answer and a
	 * success path both reach it.
	 */
	private boolean isComplete = false;

	/** Question shown in popup when no touch detected in time */
	public static final long MSG_ID_MULTITOUCH_Q = 235;
	/**
	 * Set only by completeTest; the step countdown's onFinish reads it to choose between asking
	 * for feedback and reporting success.
	 */
	boolean bWereAllTouchesDetected = false;
	
	
	/**
	 * Sizes the position and flag arrays for max_touch pointer ids; the Continue handler
	 * reallocates isTouch for each run.
	 */
	public MultitouchTestProcedure() {
		x = new float[max_touch];
		y = new float[max_touch];
		isTouch = new boolean[max_touch];
	}

	@Override
	protected void initializeTransientFields() {
	}
	
	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void initialize(Attributes attributes) {
		// Color.parseColor throws IllegalArgumentException, and Long.valueOf and Integer.valueOf
		// throw NumberFormatException, on unparsable values, so malformed configuration fails
		// here.
		nOverlayColor = Color.parseColor(
				XMLUtils.getAttribute(attributes, "overlay_color", "WipeDisplayTest")); //Config could be either for wipe or button test
		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attributes, "timeout_msec","TestMultitouch"));
		
		touchCountToBeSuccess = 2;
		
		nPopUpTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attributes, "popup_timeout_msec","TestMultitouch"));
		nPercentOfScreenWidth = Integer.valueOf(XMLUtils.getAttribute(attributes, "percent_screen_width_as_circle_radius", "TestMultitouch"));
		
		// Resolves the configured drawable name to a resource id in this package; getIdentifier
		// returns 0 when no drawable of that name exists.
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attributes, "test_img_res_name", "TestBrokenPixels"), "drawable",
				Diagnostics.get().ctx.getPackageName());
		
		// The custom layout attributes are optional, so any exception while reading them is
		// swallowed and the fields keep their previous values.
		try {
			nCustomInfoViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_info", test.getName());
			nCustomFeedbackViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_feedback", test.getName());
			nCustomRunningViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_running", test.getName());
			customTextRunning = XMLUtils.getAttribute(attributes, "custom_text_when_running", test.getName());
		} catch (Exception e) {
		}
	
		// The radius depends on nPercentOfScreenWidth, so it must be computed after that attribute
		// is parsed.
		computeCircleRadiusInPixels();
	}

	private void computeCircleRadiusInPixels() {
		Display dsp = ((WindowManager)Diagnostics.get().ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 

		// Integer arithmetic: with 12 percent on a 1080 px wide display, 1080*12/100 gives 129 px.
		nTouchCircleRadiusPx = dsp.getWidth()  * nPercentOfScreenWidth / 100;
	}

	@Override
	public void onAnswerFromListener (long messageId, boolean answer){
		// Either answer to the timeout question completes the test with whatever result.data
		// already holds.
		if (messageId == MSG_ID_MULTITOUCH_Q){  //no touches detected in time
			completeTest();
		}
	}


	@Override
	public void onNestedXMLElementStarted(String currentQName,
			Attributes attributes) {
	}

	@Override
	public void onNestedXMLElementEnded(String xmlNameOfEndedElement) {
	}

	@Override
	public void verify() throws ConfigurationException {
		// A zero radius follows from a 0 percent setting or from truncation on a narrow display,
		// e.g. 5 percent of 19 px.
		if (nTouchCircleRadiusPx <= 0)
			throw new ConfigurationException("touch_circle_radius must be >0!");
		
		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("timeout_msec must be >0");
	}

	@Override
	public void runTest() {
		// Without the platform multitouch feature the test is reported as impossible rather than
		// failed.
		if (!isMultitouchSupported()){
			onResultImpossible(Diagnostics.get().ctx.getString(R.string.MULTITOUCH_FEATURE_NOT_FOUND));
			return;
		}
		
		showInstructions(R.string.MULTITOUCH_START_MESSAGE, imgIconId,
				R.string.CONTINUE, new OnClickListener() {
			
					@Override
					public void onClick(View view) {
						// Each press of Continue rebuilds the view and resets every step flag, so
						// a rerun starts again at one finger with no old circles.
						LayoutInflater inflater = LayoutInflater.from(gui);
						lin = (RelativeLayout) inflater.inflate(R.layout.test_hw_generic, test.testContainer, false);
						setUpGUIForCustomLayout(lin);
						ONEfinger = true;
						TWOfinger = true;
						twoFingersDetected = false;
						threeFingersDetected = false;
						numFingersToDetect = 1;
						isTouch = new boolean[max_touch];
						bWereAllTouchesDetected = false;
						isComplete = false;
						paint = new Paint();
						paint.setColor(nOverlayColor);
						paint.setStrokeWidth(10);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						
						imgView = (ImageView) lin.findViewById(R.id.imageview_hw_generic_bg);
						imgView.setOnTouchListener(MultitouchTestProcedure.this);
						txtSecondsRemaining = (TextView) lin.findViewById(R.id.timer);
						txtBigInstructions =  (TextView) lin.findViewById(R.id.txt_hw_generic_instructions);
						Diagnostics.get().getCurrentListener().onMessageToListener (null, 339L,
								DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);
						
						// The display size becomes the bitmap size in createBitmapOrFinish.
						Display dsp = ((WindowManager)gui.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						nScreenWidth = dsp.getWidth();
						nScreenHeight = dsp.getHeight();
						
						circleRadius = nTouchCircleRadiusPx;
						createBitmapOrFinish();
					}
		});
	}

	/**
	 * ARGB_4444 uses two bytes per pixel. If tryToCreateBitmap returns null, the test is marked
	 * impossible with the popup body text and ended through completeTest(false).
	 */
	private void createBitmapOrFinish() {
		bmpCanvas = tryToCreateBitmap(nScreenWidth, nScreenHeight, Bitmap.Config.ARGB_4444);
		if (bmpCanvas != null) {
			imgView.setImageBitmap(bmpCanvas);
			canvas = new Canvas(bmpCanvas);
			clearCanvas();
			detectOneMoreFinger();
		} else {
			isResultImpossible = true;
			sWhyImpossible = gui.getString(nPopupBodyId);
			resetGUIAfterCustomLayout();
			completeTest(false);
		}
	}

	private void clearCanvas() {
		// Fills the canvas with opaque white and invalidates the view so the change appears; every
		// draw helper calls this first, which erases earlier circles.
		canvas.drawARGB(255, 255, 255, 255);
		imgView.invalidate();
	}
	
	protected void detectOneMoreFinger() {
		// numFingersToDetect values 1, 2 and 3 pick the one-, two- and three-finger instruction.
		txtBigInstructions.setText (INSTRUCTIONS_AT_STEP[numFingersToDetect-1]);
		startFingerPressTimer();
	}

	protected void startFingerPressTimer() {
		// Cancelling first keeps at most one step countdown alive, so an old timer cannot fire
		// after a new step starts.
		stopFingerPressTimer();
		//Runs a timer with ticks every second + set text as seconds remaining
		fingerPressTimer = new CountDownTimer(999 + nTimeoutMsec, 1000) 
		{
			// The extra 999 ms keeps the truncated seconds at the full count: with nTimeoutMsec
			// 10000 the first tick sees about 10999 ms and shows 10, where a few ms under 10000
			// would show 9.
			@Override
			public void onTick(long millisUntilFinished) {
				long nSecondsRemaining = millisUntilFinished / 1000;
				txtSecondsRemaining.setText("" + nSecondsRemaining);
			}				

			@Override
			public void onFinish() {
				// Reached only if no step was recognised since this timer started, because each
				// recognised step cancels it.
				txtSecondsRemaining.setText("0");	
				Logger.dbg(TAG, "Timer finished, test failed");
				resetGUIAfterCustomLayout();
				if (isResultImpossible) {
					onResultImpossible(sWhyImpossible);
					Logger.warn(TAG, sWhyImpossible);
				} else if (!bWereAllTouchesDetected) {
					// Once all tests have finished, this returns without asking for feedback or
					// completing.
					if (Diagnostics.get().allTestsFinished){
						return;
					}
					askUserFeedbackSkipOrBad (R.string.MULTITOUCH_FEEDBACK_Q, R.string.NO, R.string.YES);				
				} else {
					// bWereAllTouchesDetected is set only in completeTest, so this branch runs
					// after the test has already reported.
					completeTest(true);
				}
			}
		};
		fingerPressTimer.start();	
    }

	
	private boolean hasMoreThan2TouchSupport() {
		// Queries the distinct-multitouch feature; startToastTimer treats its absence as a reason
		// to accept two fingers.
		return Diagnostics.get().ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
	}
	
	private void stopFingerPressTimer() {
		if (fingerPressTimer != null) {
			// Nulling the field makes repeated calls harmless.
			fingerPressTimer.cancel();
			fingerPressTimer = null;
		}
	}
	
	private void startToastTimer() {
		// When the popup delay ends, three fingers always finish the test. Two fingers finish it
		// while touchCountToBeSuccess is below 3, which initialize always sets. Lacking distinct
		// multitouch also lets two fingers finish it. Otherwise the next step starts. The non-short-circuit "|"
		// means the feature query runs every time.
		new CountDownTimer(nPopUpTimeoutMsec, 500){

			@Override
			public void onFinish() {
				//# fingers has reached success
				if(threeFingersDetected)
				{
					Logger.dbg(TAG, "test complete, threeFingersDetected");
					// result.data becomes true only on the two success paths; the timeout route
					// leaves it unchanged.
					result.data = true;
					completeTestAndClosePopup();					
				}
				//Is there more than 2 point support?
				//If not, 2 is the new 3
				else if( twoFingersDetected & (touchCountToBeSuccess < 3 | 
						!hasMoreThan2TouchSupport()) )
				{
					Logger.dbg(TAG, "test complete, twoFingersDetected");
					result.data = true;
					completeTestAndClosePopup();
				}
				else
				{
					// Not enough fingers yet: erase the circles and prompt for the count that
					// onTouch set, which restarts the step countdown.
					clearCanvas();
					detectOneMoreFinger();
					
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
			
		}.start();
	}
	
	private void completeTestAndClosePopup()
	{	
		Logger.dbg(TAG, "completeTestAndClosePopup");
		// Hides the instruction and countdown text before the result is reported.
		clearCanvasHideText();	
		completeTest();
	}

	private void clearCanvasHideText() {
		clearCanvas();	
		txtBigInstructions.setVisibility(View.INVISIBLE);
		txtSecondsRemaining.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
			
		// Takes the index of the pointer the action refers to from the action bits; e.g. action
		// 0x0106 masks to ACTION_POINTER_UP with index 1.
		final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		//Id of secondary point
		int pointerId = event.getPointerId(pointerIndex);
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		
		//# points
		int pointerCount = event.getPointerCount();
		
		//There's three main points we're after
		// Did the user touch with one finger?
		// Did the user touch with two fingers?
		// Did the user touch with three fingers?
				
		switch (maskedAction) {
			// Steps count on release, and getPointerCount still includes the lifting finger, so
			// lifting one of two fingers reports 2.
			case MotionEvent.ACTION_POINTER_UP: {	
				// The two-finger step is accepted only after the one-finger step and only once,
				// since TWOfinger is cleared here.
				if((pointerId <= 1) && (pointerCount == 2) && (TWOfinger)&& !(ONEfinger))
				{
					stopFingerPressTimer();
					TWOfinger = false;
					isTouch[1] = true;
					drawCircles();
					showSuccessForNumFingers(2);
					twoFingersDetected = true;
					// Jumps straight to 3, so if startToastTimer does not finish the test the next
					// prompt asks for three fingers.
					numFingersToDetect = 3;
					startToastTimer();
				}
				else if((pointerId <= 2) && (pointerCount == 3)
						&& (!TWOfinger) && (!ONEfinger)){
					stopFingerPressTimer();
					threeFingersDetected = true;
					isTouch[2] = true;
					drawCircles();
					showSuccessForNumFingers(3);
					startToastTimer();
				} 

			} break;
				
			case MotionEvent.ACTION_UP: {	
				// One-finger step: the last finger lifts as the only pointer while ONEfinger is
				// still set.
				if( (pointerId == 0) && (ONEfinger) && (pointerCount == 1))
				{
					stopFingerPressTimer();
					ONEfinger =false;
					isTouch[0] = true;
					drawCircles();
					showSuccessForNumFingers(1);
					numFingersToDetect = 2;
					startToastTimer();
				} 
 
			} break;
		}
		
		// Coordinates are stored after the step checks, so the circles drawn above use positions
		// from the previous event; the int cast drops the fraction.
		if (pointerCount <= max_touch){
			for (int pointerIndex2=0; pointerIndex2<pointerCount; pointerIndex2++){
				int id = event.getPointerId(pointerIndex2);
				x[id] = (int)event.getX(pointerIndex2);
				y[id] = (int)event.getY(pointerIndex2);
			}
		}
		// Returning true consumes the gesture, so the view keeps receiving its later move and up
		// events.
		return true;
	}

	private void showSuccessForNumFingers(int numFingers) {
		// Any count other than 1 to 3 falls back to the one-finger text.
		int resId = R.string.MULTITOUCH_1_FINGER_OK;
		switch(numFingers) {
			case 1: resId = R.string.MULTITOUCH_1_FINGER_OK; break;
			case 2: resId = R.string.MULTITOUCH_2_FINGER_OK; break;
			case 3: resId = R.string.MULTITOUCH_3_FINGER_OK; break;
		}
		// The success popup appears only when GUI display in tests is on; the popup delay runs
		// either way.
		if (Diagnostics.bShowGUIInTests)
			Diagnostics.get().getCurrentListener().onMessageToListener (test, MSG_ID_MULTITOUCH_OK,
					DiagMessageType.INFOWITHTIMEOUT, "", Diagnostics.get().ctx.getString(resId), Diagnostics.get().ctx.getString(R.string.OK), "", Diagnostics.img_status_ok);
		
	}

	
	/**
	 * Draws as many circles as consecutive steps succeeded, starting at isTouch[0], at the
	 * positions stored under pointer ids 0 to 2.
	 */
	private void drawCircles() {
		//3 fingers detected
		if(this.isTouch[0] && this.isTouch[1] && this.isTouch[2])
		{		
			drawThreeCircles(x[0], y[0], x[1], y[1], x[2], y[2]);
			Logger.dbg(TAG, "drawThreeCircles");
		} 
		//2 fingers detected
		else if(this.isTouch[0] && this.isTouch[1])
		{
			drawTwoCircles(x[0], y[0], x[1], y[1]);
			Logger.dbg(TAG, "drawTwoCircles");
		} 
		//1 finger detected
		else if(this.isTouch[0])
		{
			drawOneCircle(x[0], y[0]);
			Logger.dbg(TAG, "drawOneCircle");
		} 
		//No fingers detected
		else {
			Logger.error(TAG, "call to drawCircles, but no touch detected");
		}
	}

	private void drawThreeCircles(float x1, float y1, float x2, float y2, float x3, float y3) {
		clearCanvas();
		canvas.drawCircle(x1, y1, circleRadius, paint);
		canvas.drawCircle(x2, y2, circleRadius, paint);
		canvas.drawCircle(x3, y3, circleRadius, paint);	
	}
	
	private void drawTwoCircles(float x1, float y1, float x2, float y2) {
		clearCanvas();
		canvas.drawCircle(x1, y1, circleRadius, paint);
		canvas.drawCircle(x2, y2, circleRadius, paint);	
	}
	
	private void drawOneCircle(float x1, float y1) {
		clearCanvas();
		canvas.drawCircle(x1, y1, circleRadius, paint);
	}
	
	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

	private void completeTest() {
		if (!isComplete){
			isComplete = true;
			// This flag is set even when completion comes from the timeout question.
			bWereAllTouchesDetected = true;
			resetGUIAfterCustomLayout();
			test.onCompleted(result);
		}
	}
	
	private boolean isMultitouchSupported() {
		// The basic multitouch gate used by runTest; distinct tracking is checked separately in
		// hasMoreThan2TouchSupport.
		return Diagnostics.get().ctx.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
}
