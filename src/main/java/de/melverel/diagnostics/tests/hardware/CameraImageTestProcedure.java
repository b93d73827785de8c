/*
 * Runs a camera check. After showing instructions, it opens the camera whose facing matches
 * backCamera (back by default) and swaps the activity's content for a landscape preview, then
 * sends an info message. When that message is answered, a picture is taken a second later, cropped
 * to the display's aspect ratio, shown in the restored test layout and rated by the user. The
 * original layout (first child of the content view) is kept in viewGroup so cleanUp or the
 * feedback step can put it back. pause releases the camera, and resume reopens the preview while a
 * layout is saved and no picture exists.
 */
package de.melverel.diagnostics.tests.hardware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.gfx.CameraSurfaceView;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.List;

import org.xml.sax.Attributes;

import timber.log.Timber;

public class CameraImageTestProcedure extends HardwareTestProcedure {
	/**
	 * Used both to send the "take picture" info message and to recognise its answer in
	 * onAnswerFromListener.
	 */
	public static final transient long MSG_ID_CAMERA_INFO = 1235;

	// fields for storing running test
	protected transient ViewGroup viewGroup = null; // viewGroup with old test
													// layout
	protected Activity act;
	protected transient CameraSurfaceView mPreview;
	/**
	 * Non-null only while a preview holds the camera; cleanUp and pause release it and set it back
	 * to null.
	 */
	protected transient Camera mCamera;
	/**
	 * Reset to null at each preview start and in cleanUp; resume treats a non-null value as
	 * "picture already taken" and does not reopen the preview.
	 */
	protected transient Bitmap bmpTakenPicture;
	private static final long serialVersionUID = -893432832141615333L;

	// values saved in XML file
	protected boolean backCamera = true;
	/**
	 * Resources.getIdentifier yields 0 when no drawable with the configured name exists.
	 */
	protected int imgIconId;

	@Override
	public void initialize(Attributes attributes) {
		// The drawable name comes from test_img_res_name, falling back to TestBrokenPixels.
		this.imgIconId = Diagnostics
				.get()
				.ctx
				.getResources()
				.getIdentifier(
						XMLUtils.getAttribute(attributes,
								"test_img_res_name",
								"TestBrokenPixels"),
						"drawable",
						Diagnostics.get().ctx.getPackageName());
	}

	@Override
	public void onAnswerFromListener(long msgCode, boolean answer) {
		// Answers to any other message are ignored.
		if (msgCode != MSG_ID_CAMERA_INFO)
			return;
		Timber.v("###### take picture ");
		try {
			// If decoding throws, the error is logged and bmpTakenPicture stays null (showPreview
			// cleared it), but askForCameraFeedback still runs, so the user is asked without an
			// image.
			Camera.PictureCallback callBack = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					Timber.v("###### take picture callback");
					try {
						Timber.v("length of camera byte data: %s", data.length);
						bmpTakenPicture = GFXUtils.getBitmapFromData(data);
					} catch (Exception e) {
						Timber.e(e, "PictureCallback callBack");
					}
					askForCameraFeedback();
				}
			};
			// With no open camera (for instance after pause released it), the saved layout
			// replaces the preview and the question is asked without a picture; cleanUp then only
			// clears the picture and layout fields.
			if (mCamera == null) {
				Timber.d("##### camera = null");
				((ViewGroup) (act.findViewById(android.R.id.content)))
						.removeViewAt(0);
				((ViewGroup) (act.findViewById(android.R.id.content)))
						.addView(viewGroup);

				askUserFeedbackGoodOrBad(R.string.CAMERA_IMAGE_RESULT_Q,
						R.string.YES, R.string.NO);
				cleanUp();
			} else {
				// The capture is posted to the main looper with a 1000 ms delay; the shutter
				// callback plays a sound effect, and the raw-data callback is null.
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								try {
									mCamera.takePicture(new Camera.ShutterCallback() {
										@Override
										public void onShutter() {
											Timber.d("##### shutter");
											AudioManager mAudioManager = (AudioManager) act
													.getSystemService(Context.AUDIO_SERVICE);
											if (mAudioManager != null) {
												mAudioManager
														.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
											}
										}
									}, null, callBack);
								} catch (Exception e) {
									Timber.e(e, "Error taking picture");
								}
							}
						}, 1000);
			}
		} catch (Exception e) {
			Timber.e(e, "onAnswerFromListener");
		}
	}

	@Override
	public void onPermissionGranted(String permission) {
		// Re-enters showPreview, which returned early after requesting this permission.
		if (android.Manifest.permission.CAMERA.equals(permission)) {
			showPreview();
		}
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	/**
	 * Opens the camera at the given index; subclasses can override how the camera is obtained.
	 */
	protected Camera setupCamera(Context context, int nCamId) {
		return Camera.open(nCamId);
	}

	protected void askForCameraFeedback() {
		// Portrait is restored and the preview (child 0) is swapped for the saved layout before
		// the image view is looked up, because imgID lives in that layout.
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((ViewGroup) (act.findViewById(android.R.id.content))).removeViewAt(0);
		((ViewGroup) (act.findViewById(android.R.id.content)))
				.addView(viewGroup);
		askUserFeedbackGoodOrBad(R.string.CAMERA_IMAGE_RESULT_Q, R.string.YES,
				R.string.NO);

		if (bmpTakenPicture != null) {
			int captImgWidth = bmpTakenPicture.getWidth();
			int captImgHeight = bmpTakenPicture.getHeight();
			Timber.d("captImgWidth: %s | captImgHeight: %s", captImgWidth, captImgHeight);
			ImageView imgView = (ImageView) act.findViewById(imgID);
			// Cropping replaces bmpTakenPicture, so the image view shows the cropped bitmap.
			removeStripesTopAndBottom();
			imgView.setImageDrawable(new BitmapDrawable(act.getResources(),
					bmpTakenPicture));
			imgView.setScaleType(ScaleType.FIT_CENTER);
		} else {
			Timber.w("askForCameraFeedback - bmpTakenPicure == null");
		}
	}

	@Override
	protected void runTest() {
		imgCentralIcon.setScaleType(ScaleType.CENTER_INSIDE);
		if (!isCameraSupported()) {
			onResultImpossible(Diagnostics.get().ctx
					.getString(R.string.CAMERA_NOT_SUPPORTED));
		} else {
			// Releases any camera and clears the picture and layout left from an earlier run
			// before the instructions appear.
			cleanUp();
			showInstructions(R.string.CAMERA_IMAGE_INSTRUCTIONS, imgIconId,
					R.string.CONTINUE, new OnClickListener() {
						@Override
						public void onClick(View view) {
							showPreview();
						}
					});
		}
	}

	protected void showPreview() {
		// On API 23 and up without CAMERA permission, the request is made and the method returns;
		// onPermissionGranted calls it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Diagnostics
					.get()
					.getCurrentActivity()
					.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				Diagnostics
						.get()
						.checkAndRequestPermission(Diagnostics.get()
										.getCurrentActivity(),
								android.Manifest.permission.CAMERA);
				return;
			}
		}
		act = Diagnostics.get().getCurrentActivity();
		// The layout is saved only when none is stored: after pause the content is still the
		// preview, so a resume-triggered call must not save the preview as the layout to restore.
		if (viewGroup == null)
			viewGroup = (ViewGroup) ((ViewGroup) (act
					.findViewById(android.R.id.content))).getChildAt(0);

		int nCamId = findCameraId(backCamera);
		// No camera has the requested facing; viewGroup is cleared because the content was never
		// swapped.
		if (nCamId == -1) {
			viewGroup = null;
			onResultImpossible(Diagnostics.get().ctx
					.getString(R.string.CAMERA_NOT_SUPPORTED));
			return;
		}

		mCamera = setupCamera(act, nCamId);

		mPreview = new CameraSurfaceView(act);
		bmpTakenPicture = null; // used to collect camera data

		// the camera preview runs in landscape orientation
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// From here, child 0 of the content view is the preview, which the later removeViewAt(0)
		// calls take out.
		act.setContentView(mPreview);
		mPreview.setCamera(mCamera);

		List<Camera.Size> cameraSizes = mCamera.getParameters()
				.getSupportedPreviewSizes();

		Display display = act.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		Camera.Size bestSize = null;
		// Without a supported-size list, the display size is used, e.g. point 1080 x 2340 gives a
		// 1080 x 2340 preview.
		if (cameraSizes != null)
			bestSize = GFXUtils.getOptimalPreviewSize(cameraSizes, point.x,
					point.y);

		// set cameraPreview dimensions. Camera image will get optimal width and
		// height this way.
		mPreview.getLayoutParams().width = bestSize != null ? bestSize.width : point.x;
		mPreview.getLayoutParams().height = bestSize != null ? bestSize.height : point.y;
		// The user's answer to this message arrives as MSG_ID_CAMERA_INFO in onAnswerFromListener
		// and triggers the capture.
		showInstructionDialog();
	}

	/**
	 * Returns the index of the first camera with the wanted facing, or -1 when none matches,
	 * including when there are no cameras.
	 */
	protected static int findCameraId(boolean backCamera) {
		int numberOfCameras = Camera.getNumberOfCameras();

		int nCamId = -1;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == (backCamera ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				nCamId = i;
				break;
			}
		}
		return nCamId;
	}

	private void showInstructionDialog() {
		Diagnostics
				.get()
				.getCurrentListener()
				.onMessageToListener(
						test,
						MSG_ID_CAMERA_INFO,
						DiagMessageType.INFO,
						"",
						Diagnostics.get().ctx
								.getString(R.string.CAMERA_IMAGE_TAKE),
						Diagnostics.get().ctx
								.getString(R.string.CAMERA_IMAGE_TAKE), "", 0);
	}

	@Override
	@SuppressLint("NewApi")
	protected void cleanUp() {
		// restores the test layout left behind by a previous camera preview
		if (mCamera != null) {
			Timber.i("@@@@ releasing camera");
			stopAndReleaseCamera();
			try {
				mCamera = null;
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				((ViewGroup) (act.findViewById(android.R.id.content)))
						.removeViewAt(0);
				((ViewGroup) (act.findViewById(android.R.id.content)))
						.addView(viewGroup);
			} catch (Exception e) {
				Timber.i(e, "#### exception releasing camera");
			}
		}
		bmpTakenPicture = null;
		viewGroup = null;
	}

	@Override
	public void abort() {
		super.abort();
		cleanUp();
	}

	/**
	 * Removes stripes on the top and/or bottom of the taken image by cropping
	 * it to the aspect ratio of the display.
	 */
	private void removeStripesTopAndBottom() {
		// Crops to the display's width/height ratio: a 4000 x 3000 image on a 1080 x 2340 display
		// gives h_ideal ≈ 1846.2 and dh = 576, leaving 4000 x 1848.
		float h_orig = bmpTakenPicture.getHeight();
		float w_orig = bmpTakenPicture.getWidth();

		float h_ideal = (float) GFXUtils.getDisplayWidthPixels(gui)
				/ GFXUtils.getDisplayHeightPixels(gui) * w_orig;
		// If the image is already shorter than h_ideal, dh is negative and is set to 0, so the
		// image is kept whole.
		int dh = (int) ((h_orig - h_ideal) / 2.0f);
		// if the result is negative, make dh = 0.
		if (dh < 0) {
			Timber.v("removeStripesTopAndBottom: dh is %s, setting to zero", dh);
			dh = 0;
		}
		Timber.v("h_orig: " + h_orig + " h_ideal: " + h_ideal + " dh: " + dh);
		bmpTakenPicture = Bitmap.createBitmap(bmpTakenPicture, 0, dh,
				bmpTakenPicture.getWidth(), bmpTakenPicture.getHeight() - 2
						* dh);
		Timber.v("cropped width: " + bmpTakenPicture.getWidth()
				+ " cropped height: " + bmpTakenPicture.getHeight());

	}

	protected boolean isCameraSupported() {
		int numCameras;
		boolean cameraSupported;

		try {
			// If getNumberOfCameras throws anything, support is decided by the FEATURE_CAMERA
			// system feature instead.
			numCameras = Camera.getNumberOfCameras();
			cameraSupported = (numCameras > 0);
			Timber.d("numCameras: %s", numCameras);
		} catch (Throwable t) {
			cameraSupported = Diagnostics.get().ctx
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}

		Timber.d("Camera supported: %s", cameraSupported);
		return cameraSupported;
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

	@Override
	public void pause() {
		super.pause();

		try {
			// Without a preview, pause returns before touching the camera; otherwise the camera is
			// released even if pausing the preview threw.
			if (mPreview == null)
				return;
			mPreview.pause();
		} catch (Exception e) {
			Timber.e(e, "Could not pause preview");
		}
		if (mCamera != null) {
			stopAndReleaseCamera();
			// With mCamera null, a later answer takes the no-camera branch in
			// onAnswerFromListener.
			mCamera = null;
		}
	}

	/** Stops the preview and releases mCamera; a failing step is logged and the next one runs. */
	private void stopAndReleaseCamera() {
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			Timber.e(e, "Could not stop camera preview");
		}
		try {
			mCamera.release();
		} catch (Exception e) {
			Timber.e(e, "Could not release camera");
		}
	}

	@Override
	public void resume() {
		super.resume();

		// Reopens the preview only if one had been started (viewGroup saved) and no picture has
		// been taken yet.
		if (viewGroup == null || bmpTakenPicture != null)
			return;
		showPreview();
	}

	/**
	 * No nested XML elements or configuration checks are used by this test.
	 */
	@Override
	public void onNestedXMLElementStarted(String qName, Attributes attrs) {
	}

	@Override
	public void onNestedXMLElementEnded(String name) {
	}

	@Override
	public void verify() throws ConfigurationException {
	}
}
