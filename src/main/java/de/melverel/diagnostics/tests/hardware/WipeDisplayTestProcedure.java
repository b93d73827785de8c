/*
 * Covers the screen with an opaque bitmap that the user wipes away by touch, to check that the
 * whole touch surface responds. runTest shows instructions; Continue inflates the layout, requests
 * fullscreen, creates the cover bitmap, and starts a countdown. Each accepted touch clears a disc
 * with a border-coloured rim and counts newly revealed pixels in a boolean grid. When the count
 * reaches zero, a later touch shows a success popup, stops the countdown and completes the test
 * after the popup duration. On timeout the user is asked for feedback instead. If the bitmap
 * cannot be created, the result is reported as impossible.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Class to test the touch screen interface of the device by layering a color over the whole
 * screen and then "wiping" off this color by touching the device and therefore removing
 * circular areas of this color. The user can see, if pixels are not working by the
 * "unwiped" pixels remaining over the whole display
 */
public class WipeDisplayTestProcedure extends HardwareTestProcedure implements View.OnTouchListener
{

	private static final long MSG_ID_WIPE_TEST_ERROR = 34534;
	private static final long MSG_ID_WIPE_TEST_OK = 54645;
	private static final int REQUEST_CODE = 4238;
	private static final long serialVersionUID = -3538011671570550302L;
	private String TAG = "WipeDisplayTestProcedure";

	protected int imgIconId;
	/**
	 * Squared inner radius of a wiped disc; pixels nearer the touch than this become transparent,
	 * and those farther out up to the radius form the rim. It is set in doOnPixelTouched.
	 */
	private int nFalloffDistSq;
	int nOverlayColor = Color.BLACK;
	int nBorderColor = Color.WHITE;
	int nBorderThickness = 10;
	int nTouchCircleRadiusPx = 100;
	private int nPercentOfScreenWidth = 25;
	private long nTimeoutMsec = 10000;
	private transient Handler handler;
	private int nScreenWidth;
	private int nScreenHeight;
	private TextView txtTimer;
	private transient Bitmap bmpCover;
	private transient ImageView imgCoverLayer;
	/**
	 * Indexed [y][x]; marks pixels already counted so each one decrements nUnrevealedPixels only
	 * once.
	 */
	private boolean[][] aabIsRevealed;

	private transient CountDownTimer timerCountdown;

	private int nUnrevealedPixels;

	/**
	 * Keeps success from being reported twice when more touches arrive after the count reached
	 * zero.
	 */
	private boolean bAlreadyReportingSuccess = false;

	private long nPopupDuration = 2000;
	/**
	 * The last accepted touch point; both start at 0 and are not reset between runs.
	 */
	private int farEnoughX;
	private int farEnoughY;
	private int radius;
	private transient RelativeLayout lin = null;

	@Override
	public void initialize(Attributes attr)
	{
		// Color.parseColor throws IllegalArgumentException on an unrecognised colour, and the
		// number parses throw NumberFormatException; none of these are caught here.
		nOverlayColor = Color.parseColor(XMLUtils.getAttribute(attr, "overlay_color", "WipeDisplayTest"));
		nBorderColor = Color.parseColor(XMLUtils.getAttribute(attr, "border_color", "WipeDisplayTest"));
		nBorderThickness = Integer.valueOf(XMLUtils.getAttribute(attr, "border_thickness_px", "WipeDisplayTest"));
		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attr, "timeout", "WipeDisplayTest"));
		nPopupDuration = Long.valueOf(XMLUtils.getAttribute(attr, "popup_timeout_msec", "TestMultitouch"));
		nPercentOfScreenWidth = Integer.valueOf(XMLUtils.getAttribute(attr, "percent_screen_width_as_circle_radius",
				"WipeDisplayTest"));
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attr, "test_img_res_name", "TestBrokenPixels"), "drawable",
				Diagnostics.get().ctx.getPackageName());
		
		try   
		{  
			nCustomInfoViewId = XMLUtils.getAttribute(attr, "custom_layout_id_info", "TestBrokenPixels");
			nCustomFeedbackViewId = XMLUtils.getAttribute(attr, "custom_layout_id_feedback", "TestBrokenPixels");
		}  
		catch(Exception e)  
		{
		}
		
		computeCircleRadiusInPixels(); // convert percentage to real pixel
										// values
		
	}
	
	
	/**
	 * Needs nPercentOfScreenWidth already read, which is why initialize calls it last; it also
	 * needs gui to measure the display.
	 */
	private void computeCircleRadiusInPixels()
	{
		// Example: width 1080 and 25 percent gives 1080*25/100 = 270 px. Integer division
		// truncates.
		nTouchCircleRadiusPx = (GFXUtils.getDisplayWidthPixels(gui) * nPercentOfScreenWidth) / 100;
	}
	
	@Override
	public void verify() throws ConfigurationException
	{
		// This catches settings that give 0 px, e.g. width*percent below 100.
		if (nTouchCircleRadiusPx <= 0)
			throw new ConfigurationException("touch_circle_radius must be >0!");
		
		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("timeout must be >0!");
		
	}
	
	@Override
	protected void runTest()
	{
		showInstructions(R.string.WIPE_DISPLAY_INSTRUCTIONS_MESSAGE, imgIconId, R.string.CONTINUE,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startInteractiveTest();
					}
				});
		
	}
	
	protected void startInteractiveTest()
	{

		// initialize stuff

		lin = (RelativeLayout) LayoutInflater.from(gui).inflate(R.layout.test_wipe_display, test.testContainer, false);
		// The counters are reset so a repeated run starts clean; the real pixel count is set in
		// initializeTest.
		nUnrevealedPixels = 0;
		bAlreadyReportingSuccess = false;

		// Sent with a null test as a request to the listener, not as a message about this test.
		Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_FULLSCREEN, DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);

		imgCoverLayer = (ImageView) lin.findViewById(R.id.img_wipe_display_cover);
		txtTimer = (TextView) lin.findViewById(R.id.txt_wipe_display_timer);

		// hide the optional hint text after a short delay
		final TextView txtHint = (TextView) lin.findViewById(OSUtils.getResId("txt_hw_wipe_test", R.id.class));
		// The hint view is optional; when the layout has one, it is hidden 2000 ms later on the
		// main thread.
		if (txtHint != null) {

			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					txtHint.setVisibility(View.GONE);
				}
			}, 2000);
		}
		

		// The bitmap size, the revealed grid and the clipping of wipes all use these full display
		// dimensions.
		nScreenWidth = GFXUtils.getDisplayWidthPixels(gui);
		nScreenHeight = GFXUtils.getDisplayHeightPixels(gui);
		radius = nTouchCircleRadiusPx;
		// Bitmap for mask
		createBitmapOrFinish();
	}
	
	/**
	 * Try to create the cover bitmap and start the test; if it could not be created,
	 * report the test result as impossible.
	 */
	private void createBitmapOrFinish()
	{
		// ARGB_4444 uses two bytes per pixel, about 4 MB on a 1080x1920 display. A null return
		// leads to the impossible-result branch.
		bmpCover = tryToCreateBitmap(nScreenWidth, nScreenHeight, Bitmap.Config.ARGB_4444);
		
		if (bmpCover != null)
		{
			// initializeTest also creates handler, which closePopupAndCompleteTestAfter posts to.
			// Without a bitmap, neither the handler nor the timer is set up.
			initializeTest();
			startTimeoutTimer();
			
			setUpGUIForCustomLayout(lin);

			Logger.warn(TAG, "init and start timer");
		}
		else
		{
			Logger.warn(TAG, "bitmap is null. Show popup and exit.");
			isResultImpossible = true;
			// The reason is stored so onActivityResult can report it again.
			sWhyImpossible = Diagnostics.get().ctx.getString(nPopupBodyId);
			onResultImpossible(sWhyImpossible);
		}
	}
	
	private void initializeTest()
	{
		Canvas canvas = new Canvas(bmpCover);
		canvas.drawColor(nOverlayColor);
		
		imgCoverLayer.setImageBitmap(bmpCover);
		imgCoverLayer.setOnTouchListener(this);
		imgCoverLayer.setDrawingCacheEnabled(false);

		canvas.save();

		// One flag per pixel, so 1080x1920 gives 2,073,600 entries, and the unrevealed count
		// starts at the same product.
		aabIsRevealed = new boolean[nScreenHeight][nScreenWidth];
		nUnrevealedPixels = nScreenWidth * nScreenHeight;
		handler = new Handler();
		
		Logger.warn(TAG, "initialiseTest complete: " + imgCoverLayer.getWidth() + " " + nScreenWidth);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, Intent data)
	{
		// Only this procedure's request code is handled, and the cover bitmap is recycled before
		// the result is decided.
		if (requestCode == REQUEST_CODE)
		{
			if (bmpCover != null)
			{
				bmpCover.recycle();
				Logger.verb(TAG, "Bitmap recycled onActivityResult");
			}
			
			if (isResultImpossible)
			{
				onResultImpossible(sWhyImpossible);
				Logger.warn(TAG, sWhyImpossible);
			}
			else
			{
				// Pixels still covered mean the wipe was not finished, so the user is asked rather
				// than the test passing.
				if (nUnrevealedPixels > 0)
				{
					askUserFeedbackSkipOrBad(R.string.WIPE_DISPLAY_TIMEOUT_Q, R.string.APPS_PERMISSIONS_READABLE_RESULT_N, R.string.YES);
				}
				else
				{
					resetGUIAfterCustomLayout();
					completeTest(true);
				}
			}
			
		}
	}
	
	@Override
	public int getTestImgIconId()
	{
		return imgIconId;
	}

	public boolean onTouch(View v, MotionEvent event)
	{

		int x = (int) event.getX();
		int y = (int) event.getY();

		onPixelTouched(x, y);
		// Returning true keeps the view delivering the rest of the gesture, so move events keep
		// wiping.
		return true; // indicate event was handled
	}
	
	private void onPixelTouched(int x, int y)
	{
		// show popup if nUnrevealedPixels = 0
		if (nUnrevealedPixels <= 0 && !bAlreadyReportingSuccess)
		{
			bAlreadyReportingSuccess = true;
			onAllPixelsUncovered();
		}
		else if (isTouchFarEnough(x, y) && !bAlreadyReportingSuccess)
		{
			doOnPixelTouched(x, y);
			// Setting the same bitmap again makes the image view show the pixels that just
			// changed.
			imgCoverLayer.setImageBitmap(bmpCover);
		}
	}
	
	private void onAllPixelsUncovered()
	{
		Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_WIPE_TEST_OK, DiagMessageType.INFOWITHTIMEOUT, "",
				Diagnostics.get().ctx.getString(R.string.WIPE_DISPLAY_OK_MESSAGE),
				Diagnostics.get().ctx.getString(R.string.OK), "", Diagnostics.img_status_ok);
		// Stopping the countdown keeps onTimeout from running while the success popup is up.
		stopTimeoutTimer();
		closePopupAndCompleteTestAfter(nPopupDuration);
	}
	
	/**
	 * Stop the countdown-timer
	 */
	private void stopTimeoutTimer()
	{
		if (timerCountdown != null)
		{
			timerCountdown.cancel();
			timerCountdown = null;
		}
	}
	
	private void closePopupAndCompleteTestAfter(long msCloseAfter)
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				cleanUp();
				resetGUIAfterCustomLayout();
				completeTest(true);
			}
		}, msCloseAfter);
	}
	
	private void checkPixel(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int nDistSq = (dx * dx + dy * dy);
		
		// Each pixel is counted once even if it is wiped again; pixels in the rim count as
		// revealed too.
		if (!aabIsRevealed[y2][x2])
		{
			aabIsRevealed[y2][x2] = true;
			nUnrevealedPixels--;
		}
		
		if (nDistSq < nFalloffDistSq)
		{
			bmpCover.setPixel(x2, y2, Color.TRANSPARENT);
		}
		else
		{
			// Only pixels that still have alpha take the border colour, so the rim of a later
			// touch does not repaint an area already cleared. Example: radius 270 and border 10
			// give nFalloffDistSq 67600; a pixel 265 px away has 70225 and lands in the rim.
			if (((bmpCover.getPixel(x2, y2) >> 24) & 0xFF) > 0)
			{
				bmpCover.setPixel(x2, y2, nBorderColor);
			}
		}
	}
	
	private void startTimeoutTimer()
	{
		// Cancel old timer because we want to start a new countdown
		stopTimeoutTimer();
		
		// Start Timeout thread.
		timerCountdown = new CountDownTimer(nTimeoutMsec + 1000, 1000)
		{
			// This method is called every second
			public void onTick(long millisUntilFinished)
			{
				// Shows whole seconds left by integer division, e.g. 4999 ms shows 4; the
				// countdown lasts nTimeoutMsec plus 1000 ms.
				txtTimer.setText("" + millisUntilFinished / 1000);
			}
			
			// This method is called if the countdown is finished
			public void onFinish()
			{
				onTimeout();
			}
		};
		timerCountdown.start();
	}
	
	protected void onTimeout()
	{
		cleanUp();
		
		// cleanUp always runs first; if the whole run is already over, no question is asked.
		if (Diagnostics.get().allTestsFinished) // test was canceled
			return;
		
		resetGUIAfterCustomLayout();
		askUserFeedbackSkipOrBad(R.string.WIPE_DISPLAY_TIMEOUT_Q, R.string.NO, R.string.YES);
	}
	
	private void doOnPixelTouched(int x, int y)
	{
		try
		{
			for (int y2 = Math.max(0, y - radius); y2 <= Math.min(nScreenHeight - 1, y + radius); y2++)
			{
				// This value is the same for the whole touch but is recomputed on each row.
				nFalloffDistSq = (radius - nBorderThickness) * (radius - nBorderThickness);
				
				int calc = radius * radius;
				calc -= ((y - y2) * (y - y2));
				
				// Half-width of the disc on row y2; with radius 270, a row offset of 0 gives 270
				// and an offset of 270 gives 0, so the top and bottom rows cover one column. The
				// columns are then clipped to the screen.
				int x_limit = (int) Math.floor(Math.sqrt(calc));
				
				int i1 = Math.max(x - x_limit, 0);
				int i2 = Math.min(x + x_limit, nScreenWidth - 1);

				for (int x2 = i1; x2 <= i2; x2++)
				{
					checkPixel(x, y, x2, y2);
				}

			}
			
		}
		catch (Throwable t)
		{
			// Any Throwable while wiping, such as an OutOfMemoryError, is logged and shown in an
			// error popup rather than escaping the touch handler.
			Logger.error(TAG, "error while processing onTouch: " + t.getMessage(), t);
			Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_WIPE_TEST_ERROR, DiagMessageType.ERROR,
					Diagnostics.get().ctx.getString(R.string.ERROR),
					"Error: " + t.getMessage(),
					Diagnostics.get().ctx.getString(R.string.OK), "", 0);
		}
	}
	
	private boolean isTouchFarEnough(int x, int y)
	{
		// The minimum step is 2% of the screen width, and the squared distance is doubled before
		// the comparison, so touches closer than about 0.71 of that step are ignored. With width
		// 1080 the step is 21.6 px, and a move from (100,100) to (110,105) gives 250 < 466.56, so
		// it is ignored.
		double dMinDist = nScreenWidth * 0.02f;
		int dx = farEnoughX - x;
		int dy = farEnoughY - y;
		if ((dx * dx + dy * dy) * 2 < dMinDist * dMinDist)
		{
			Logger.verb(TAG, "dist too small, return");
			return false;
		}
		else
		{
			// Only accepted touches move the reference point, so a slow drag is processed once it
			// has moved far enough from the last wipe.
			farEnoughX = x;
			farEnoughY = y;
			return true;
		}
		
	}

	// **************** helper methods for XML parser *******
	@Override
	public void onNestedXMLElementStarted(String qName, Attributes attributes)
	{
	}

	@Override
	protected void initializeTransientFields()
	{
	}
	
	@Override
	public void onNestedXMLElementEnded(String qName)
	{
	}
	
	@Override
	protected boolean isConfigurationObligatory()
	{
		return true;
	}
	
}
