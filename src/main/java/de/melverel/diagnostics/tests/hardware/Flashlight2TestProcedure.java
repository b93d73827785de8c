/*
 * Tests the camera flash, first automatically by comparing the brightness of a photo taken with
 * the torch off against one taken with it on, then by hand if that fails, with the user counting
 * flashes. runTest prepares the camera, an offscreen preview texture and the camera permission.
 * initAuto then starts a 10-second progress timer and schedules two captures, whose brightness
 * values collect in brightnessList until the timer's finish hands them to getResult. A failed
 * automatic run shows a result screen that offers a repeat or the manual test, which blinks the
 * torch a random 1 to 4 times and asks for the count on a number pad. Every screen change goes
 * through goToScreen, which replaces lin, so view lookups must follow the matching goToScreen
 * call. cleanUp cancels the timer and releases the camera and texture.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.xml.sax.Attributes;

import timber.log.Timber;

public class Flashlight2TestProcedure extends FlashlightTestProcedure {


    /**
     * Request code passed to requestPermissions for the camera permission; the outcome of that
     * request is handled in onPermissionGranted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 391;
    private ProgressBar mProgressBar;
    private CountDownTimer mCountDownTimer;
    private static final int COUNT_DOWN_INTERWAL = 100;

    /**
     * Number of ticks counted in the current countdown; in the automatic run it also drives the
     * progress bar.
     */
    private int timeMultiplier;
    private static final int MAX_PROGRESS = 100;
    private static final int MILLIS_IN_FUTURE_MANUAL = 10000;    //10 secs
    /**
     * Length of the automatic run: captures are scheduled at 0.5 s and 4 s, so evaluation at 10 s
     * comes after both.
     */
    private static final int MILLIS_IN_FUTURE = 10000;    //10 secs

    /**
     * Root of the screen most recently inflated by goToScreen; findViewById on it only sees that
     * screen.
     */
    transient LinearLayout lin = null;
    /**
     * Number of flashes expected: set to 1 by the automatic run and drawn from 1 to 4 by the
     * manual run, where it is the answer the user must type.
     */
    private int numOfFlashlights;
    /**
     * Brightness of each captured picture in percent (0 to 100), in capture order: index 0 is the
     * torch-off shot and index 1 the torch-on shot.
     */
    private ArrayList<Float> brightnessList;
    /**
     * Recreated with one permit at each start; every finished capture releases one more.
     */
    private Semaphore semaphore;
    /**
     * Drained to zero permits right after creation, so its count equals the number of captures
     * finished since then.
     */
    private Semaphore semaphoreResult;
    private Button letsGoButton;
    private SurfaceTexture surfaceTexture;

    @Override
    public void initialize(Attributes attrs) {
        super.initialize(attrs);
        // Looks up a drawable by the name in the test_img_res_name attribute, defaulting to
        // TestSpeaker; getIdentifier yields 0 when no drawable has that name.
        imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attrs, "test_img_res_name", "TestSpeaker"), "drawable", Diagnostics.get().ctx.getPackageName());
    }


    // config
    private static final int BRIGHTNESS_THRESHOLD = 5;
    /**
     * One digit is enough because the manual flash count is 1 to 4, and reaching this length is
     * what triggers checking the answer.
     */
    private static final int DIGIT_LENGTH = 1;
    /**
     * Counts test starts plus finished captures; it only feeds log output.
     */
    private int semaphoreCounter;

    @Override
    protected void runTest() {

        // The action button stays disabled while the run is in progress, and the listener is asked
        // to hide navigation.
        btnAction.setEnabled(false);
        Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_HIDE_NAVIGATION, DiagMessageType.REQUESTFEATURE, "", "", "", "",  0);

        // The automatic screen must be inflated first, because the lookups below go through lin.
        goToScreen(R.layout.test_flashlight2);
        ImageView imageView = lin.findViewById(R.id.img_flashlight_icon);
        imageView.setImageResource(imgIconId);
        mProgressBar = lin.findViewById(R.id.progressbar);
        timeMultiplier = 0;
        semaphore = new Semaphore(1);
        semaphoreCounter = 0;
        if (checkCameraHardware(gui.getApplicationContext())) {
            // From Android 6.0 the camera permission is granted at runtime, so this branch checks
            // it and may request it; earlier versions grant it at install.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // The camera is opened, then reconnected and its preview stopped with errors
                // ignored, so the preview texture is attached to a stopped camera.
                openCamera();
                try {
                    mCamera.reconnect();
                } catch (Exception e) {
                }
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {
                }
                // A preview surface must exist before any capture, because takePicture needs a
                // running preview.
                attachSurfaceTexture();
                if (isFlashlightSupported()) {

                    if (ActivityCompat.checkSelfPermission(gui.getApplicationContext(),
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Without the permission the run pauses here; onPermissionGranted resumes
                        // it by attaching the texture and calling initAuto.
                        ActivityCompat.requestPermissions(
                                gui,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else {
                        initAuto();
                    }
                } else {
                    skipTest();
                }

            } else {
                // On older versions flash support is checked before the camera is opened, and no
                // preview texture is attached in this branch.
                if (isFlashlightSupported()) {
                    openCamera();
                    initAuto();
                } else {
                    skipTest();
                }
            }
        } else {
            // Devices reporting no camera feature skip the test.
            skipTest();
        }
    }

    /**
     * Starts the 10 s countdown of the automatic run; its finish turns the torch off and evaluates
     * the captured brightness values.
     */
    private void startTimer() {
        timeMultiplier = 0;
        mProgressBar.setProgress(timeMultiplier);
        mCountDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERWAL) {

            public void onTick(long millisUntilFinished) {
                timeMultiplier++;
                // 10000 / 100 gives 100 expected ticks, so progress = ticks * 100 / 100 = ticks;
                // after 25 ticks (about 2.5 s) the bar shows 25. Integer arithmetic keeps it
                // whole.
                mProgressBar.setProgress(timeMultiplier * MAX_PROGRESS / (MILLIS_IN_FUTURE / COUNT_DOWN_INTERWAL));
            }

            @Override
            public void onFinish() {
                timeMultiplier++;
                // The bar is forced to full because the tick count reached may fall short of 100.
                mProgressBar.setProgress(MAX_PROGRESS);

                try {
                    // The torch is switched off and the preview stopped before evaluation; an
                    // exception is only printed, and evaluation still runs.
                    toggleFlashLight(false);
                    mCamera.stopPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                getResult();
            }
        };

        mCountDownTimer.start();
    }

    private void goToScreen(int id) {

        test.testContainer.removeAllViewsInLayout();
        // Inflating against a throwaway LinearLayout parent with attachToRoot false resolves the
        // root's layout parameters without attaching it; setUpGUIForCustomLayout then receives the
        // view.
        lin = (LinearLayout) LayoutInflater.from(gui).inflate(id, new LinearLayout(gui), false);
        setUpGUIForCustomLayout(lin);

    }

    private void initAuto() {
        // A fresh list per run keeps a repeat from comparing against earlier pictures; the timer
        // starts before the captures are scheduled so both timelines share a start.
        brightnessList = new ArrayList<>();
        startTimer();
        startTest();

    }

    /**
     * Its background step only posts runnables to the main looper, so all camera work happens on
     * the main thread at fixed delays from when the task runs.
     */
    private class AsyncTaskFlash extends AsyncTask<Integer, Void, Void> {
        private boolean auto;

        AsyncTaskFlash(boolean auto) {
            this.auto = auto;
        }

        @Override
        protected Void doInBackground(final Integer... time) {

            // Automatic mode: after 500 ms the preview is restarted and the first picture is taken
            // with the torch still off, which becomes brightnessList index 0.
            if (auto) {
                new Handler(gui.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                        takePicture();
                    }
                }, 500);

            }
            // After 3000 ms in both modes the preview surface is attached, the torch is turned on
            // and the preview restarted; in the automatic run the picture posted by startTest at
            // 4000 ms is then taken with the torch lit.
            new Handler(gui.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachSurfaceView();
                    toggleFlashLight(true);
                    try {
                        mCamera.startPreview();
                    } catch (Throwable t) {
                    }
                    // Manual mode: the torch goes off again 400 ms later, giving one 0.4 s blink
                    // per task.
                    if (!auto) {
                        new Handler(gui.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toggleFlashLight(false);
                            }
                        }, 400);
                    }
                }
            }, 3000);

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Sets up one automatic run with a single flash: it picks a flash second for the log, then
     * schedules the torch-off capture, the torch switch-on and the torch-on capture.
     */
    private void startTest() {

        semaphoreCounter++;
        Random rand = new Random();
        numOfFlashlights = 1;
        // After draining, this semaphore holds zero permits until picture callbacks release them.
        semaphoreResult = new Semaphore(2 * numOfFlashlights);
        semaphoreResult.drainPermits();

        // pick random, well separated flash seconds
        int prevSec[];
        prevSec = new int[numOfFlashlights];
        for (int cout = 0; cout < numOfFlashlights; cout++) {

            // -5 marks an unfilled slot; it lies far enough below the drawn range 1 to 13 that the
            // spacing check never rejects a value against it.
            prevSec[cout] = -5;
        }
        List<Integer> positions = new ArrayList<>();
        int count = 0;
        // The loop runs while isFlashSecsCompleted still finds a -5 slot.
        while (isFlashSecsCompleted(prevSec, numOfFlashlights)) {

            int sec = rand.nextInt(13) + 1;
            boolean isOk = true;
            for (int flashSecs : prevSec) {
                // Rejects a second within one of one already chosen: with 6 chosen, 5, 6 and 7 are
                // rejected and 4 or 8 accepted. With a single flash the first draw is always
                // accepted.
                if ((sec < (flashSecs + 2)) && (sec > (flashSecs - 2))) {
                    isOk = false;
                    break;
                }
            }
            if (isOk) {

                prevSec[count] = sec;
                positions.add(sec);
                count++;
            }
        }

        // The sorted seconds go to the debug log; the capture timing below does not depend on
        // them.
        Collections.sort(positions);
        Log.d("Flashlight Process", prevSec.toString() + "--" + positions.toString());

        AsyncTaskFlash asyncTask1 = new AsyncTaskFlash(true);
        // This task takes the torch-off picture at 0.5 s and switches the torch on at 3 s.
        asyncTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0 * 1000);

        // The second picture comes 4000 ms after start, one second after the torch went on at 3000
        // ms, so the torch lights the scene.
        new Handler(gui.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                takePicture();
            }
        }, 4000);

    }

    /**
     * Returns without effect when no camera is open or its parameters cannot be read, so callbacks
     * that fire after cleanUp do nothing here.
     */
    protected void toggleFlashLight(boolean show) {
        if (mCamera == null) {
            return;
        }

        Camera.Parameters p = null;
        try {
            p = getCameraParameters();
        } catch (Exception e) {
            Logger.error("FlashLight2", "Could not get Camera parameters");
            return;
        }

        if (!show) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            // The parameters for switching on come from getParamsTorchOrOn.
            p = getParamsTorchOrOn(p);
        }

        try {
            // A failure to apply the parameters is logged, not thrown, so the timer and handler
            // callbacks keep running.
            mCamera.setParameters(p);
        } catch (Exception e) {
            Logger.error("FlashLight2", "Could not set Camera parameters");
        }
    }

    /**
     * Receives each captured JPEG, records its mean brightness, shows it in one of the two preview
     * slots and releases a permit on both semaphores.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                System.out.println("@@@@@@@@@@@@@@ picture callback " + data.length);

                Bitmap bitmap = GFXUtils.getScaledBitmapFromData(data, 1024);
                // compute brightness
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                float acc = 0;
                int pixelLength = pixels.length;
                for (int i = 0; i < pixelLength; i++) {

                    // Each channel is taken out of the packed ARGB int and scaled to 0..1.
                    float r = ((float) ((pixels[i] >> 16) & 0xFF)) / 255f;
                    float g = ((float) ((pixels[i] >> 8) & 0xFF)) / 255f;
                    float b = ((float) ((pixels[i]) & 0xFF)) / 255f;
                    // Rec. 709 luma weights on the gamma-encoded channels: pure white gives 1.0
                    // and pure red 0.2126.
                    float L = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                    acc += L;
                }

                // Mean luma over all pixels times 100; a uniform mid-grey image with every channel
                // at 128 gives 128 / 255 ≈ 0.502, recorded as about 50.2.
                float average2 = acc / (float) pixelLength;
                float percent = average2 * 100;
                brightnessList.add(percent);

                // The first result fills the first preview slot; every later one overwrites the
                // second.
                if (brightnessList.size() == 1) {
                    ImageView img = gui.findViewById(R.id.img_fl_2_preview1);
                    img.setImageBitmap(bitmap);
                } else {
                    ImageView img = gui.findViewById(R.id.img_fl_2_preview2);
                    img.setImageBitmap(bitmap);
                }

                Log.d("@@@@@@@@@@ Image Brightness", String.format("%.3f", percent));

            }
            // Counters and permits advance even when data is null; no brightness is added then, so
            // getResult sees fewer than two values.
            semaphoreCounter++;
            Log.d("Semaphore", "" + semaphoreCounter);
            semaphore.release();
            semaphoreResult.release();
        }
    };

    /**
     * Returns true while any of the first curPos entries is still the -5 sentinel, and false once
     * every slot holds a second: [-5] gives true, [7] gives false.
     */
    private boolean isFlashSecsCompleted(int[] flashSecs, int curPos) {

        for (int i = 0; i < curPos; i++) {
            for (int j = 0; j < curPos; j++) {
                if (flashSecs[i] == -5)
                    return true;
            }
        }
        return false;
    }

    /**
     * The test passes when at least two pictures were captured and the torch-on picture is at
     * least BRIGHTNESS_THRESHOLD brighter than the torch-off one. Otherwise, the failure screen is
     * shown, from which the manual test can be started.
     */
    private void getResult() {
        // Example: [12.0, 20.5] differ by 8.5, at least 5, so completeTest(true) runs; [12.0,
        // 15.0] differ by 3.0, so the failure screen opens. The loop runs numOfFlashlights times,
        // which the automatic run sets to 1.
        Logger.dbg("Result", brightnessList.toString());
        for (int i = 0; i < numOfFlashlights; i++) {
            if (brightnessList.size() <= 1 || brightnessList.get(1) - brightnessList.get(0) < BRIGHTNESS_THRESHOLD) {
                initResultScreenAuto(false);
            } else {
                completeTest(true);
            }
        }
    }

    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Creates an offscreen SurfaceTexture, sizes its buffer from a camera2 query and sets it as
     * the legacy camera's preview target, giving the preview somewhere to render without a visible
     * view.
     */
    private void attachSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(10);
        try {
            CameraManager cameraManager = (CameraManager) gui.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = cameraManager.getCameraIdList();

            // Uses the first camera id and the first SurfaceTexture output size it reports; any
            // exception, such as an empty id list, is only printed and leaves the camera without
            // this texture.
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[0]);
            StreamConfigurationMap streamConfigurations = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = streamConfigurations.getOutputSizes(SurfaceTexture.class);
            Size selectedImageSize = sizes[0];

            surfaceTexture.setDefaultBufferSize(selectedImageSize.getWidth(), selectedImageSize.getHeight());
            mCamera.setPreviewTexture(surfaceTexture);

            // Asks the test's container to lay out again after the preview target changes.
            gui.findViewById(R.id.lin_flashlight2).requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // Stops once the camera is gone or the test has finished, so delayed runnables from an
        // ended run take no picture.
        if (mCamera == null || hasTestFinished()) {
            Timber.w("could not take picture, Flashlight2Test finished");
            return;
        }
        // The legacy camera stops its preview after each capture and needs a running preview to
        // capture, so the preview is restarted before each picture.
        mCamera.startPreview();
        mCamera.takePicture(null, null, mPicture);


    }

    /**
     * Re-inflates the automatic screen and resets the counters, then reruns initAuto with the
     * camera and texture kept from the earlier run.
     */
    private void repeatAutoTest() {
        goToScreen(R.layout.test_flashlight2);
        mProgressBar = lin.findViewById(R.id.progressbar);
        timeMultiplier = 0;
        semaphore = new Semaphore(1);
        semaphoreCounter = 0;
        initAuto();
    }

    /**
     * On the automatic result screen, continue completes the test on success or moves to the
     * manual test on failure; the repeat button shows only on failure.
     */
    private void initResultScreenAuto(final boolean isOkay) {
        goToScreen(R.layout.test_result);
        TextView resultText = lin.findViewById(R.id.test_result_tv);
        ImageView resultIcon = lin.findViewById(R.id.test_result_iv);

        Button repeat = lin.findViewById(R.id.test_repeat_btn);
        Button cont = lin.findViewById(R.id.test_cont_btn);
        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOkay)
                    completeTest(isOkay);
                else
                    goManualTest();
            }
        });

        if (isOkay) {
            resultText.setText(gui.getResources().getString(R.string.FLASHLIGHT_OKAY));
            resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_ok));
            repeat.setVisibility(View.GONE);

        } else {
            resultText.setText(gui.getResources().getString(R.string.FLASHLIGHT_NOT_OKAY));
            resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_problem));
            repeat.setVisibility(View.VISIBLE);
            repeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeatAutoTest();
                }
            });
        }
    }

    /**
     * On the manual result screen, continue records the manual outcome, and repeat restarts the
     * manual test from its intro screen.
     */
    private void initResultScreenManual(final boolean isOkay) {
        goToScreen(R.layout.test_result);
        TextView resultText = lin.findViewById(R.id.test_result_tv);
        ImageView resultIcon = lin.findViewById(R.id.test_result_iv);
        Button repeat = lin.findViewById(R.id.test_repeat_btn);
        Button cont = lin.findViewById(R.id.test_cont_btn);
        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                completeTest(isOkay);
            }
        });

        if (isOkay) {
            resultText.setText(gui.getResources().getString(R.string.FLASHLIGHT_OKAY));
            resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_ok));
            repeat.setVisibility(View.GONE);

        } else {
            resultText.setText(gui.getResources().getString(R.string.FLASHLIGHT_NOT_OKAY));
            resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_problem));
            repeat.setVisibility(View.VISIBLE);
            repeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeatManualTest();
                }
            });
        }
    }

    private void repeatManualTest() {
        goManualTest();
    }

    /**
     * Shows the manual intro screen; the timer and flashes start only once its button is pressed.
     */
    private void goManualTest() {
        goToScreen(R.layout.test_flashlight_manual_main);
        letsGoButton = lin.findViewById(R.id.flashlight_lets_go_btn);
        semaphore = new Semaphore(1);
        semaphoreCounter = 0;
        semaphoreCounter++;

        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goToScreen(R.layout.test_flashlight_manual);

                startManualTimer();
                startManualTest();
            }
        });
    }

    /**
     * Without a progress bar, this timer waits 10 s and then shows number entry. With 4 flashes,
     * launches fall at 0.8, 1.6, 2.4 and 3.2 s and the last blink spans about 6.2 to 6.6 s, inside
     * that window.
     */
    private void startManualTimer() {
        timeMultiplier = 0;
        mCountDownTimer = new CountDownTimer(MILLIS_IN_FUTURE_MANUAL, COUNT_DOWN_INTERWAL) {

            public void onTick(long millisUntilFinished) {
                timeMultiplier++;
            }

            @Override
            public void onFinish() {
                timeMultiplier++;

                initNumberEnterScreen();
            }
        };

        mCountDownTimer.start();
    }

    private void startManualTest() {

        // Draws the flash count from 1 to 4.
        numOfFlashlights = new Random().nextInt(4) + 1;
        semaphoreResult = new Semaphore(2 * numOfFlashlights);
        semaphoreResult.drainPermits();

        for (int i = 0; i < numOfFlashlights; i++) {
            try {
                // Sleeping on the calling thread spaces the launches 800 ms apart; since each task
                // posts its blink 3000 ms after it runs, the blinks also come about 800 ms apart.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AsyncTaskFlash asyncTask = new AsyncTaskFlash(false);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (i + 1) * 1000, (i + 1) * 4 - 3);

        }
    }


    private void initNumberEnterScreen() {
        // Uses the speaker test's entry layout: digits come from the on-screen pad, and the repeat
        // button restarts the manual test.
        goToScreen(R.layout.test_speaker_enter);
        TextView repeatBtn = lin.findViewById(R.id.repeat_speaker_test_btn);
        final EditText numbers_entered_et = lin.findViewById(R.id.numbers_et);
        ImageView backspace_iv = lin.findViewById(R.id.backspace_iv);
        setEditTextAttrs(numbers_entered_et);
        backspace_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace drops the last character and does nothing on an empty field.
                if (!numbers_entered_et.getText().toString().isEmpty())
                    if (numbers_entered_et.getText().toString().length() == 1) {
                        numbers_entered_et.setText("");
                    } else
                        numbers_entered_et.setText(numbers_entered_et.getText().toString().substring(0, numbers_entered_et.getText().toString().length() - 1));

            }
        });
        lin.findViewById(R.id.one_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "1"));
        lin.findViewById(R.id.two_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "2"));
        lin.findViewById(R.id.three_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "3"));
        lin.findViewById(R.id.four_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "4"));
        lin.findViewById(R.id.five_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "5"));
        lin.findViewById(R.id.six_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "6"));
        lin.findViewById(R.id.seven_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "7"));
        lin.findViewById(R.id.eight_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "8"));
        lin.findViewById(R.id.nine_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "9"));
        lin.findViewById(R.id.zero_btn).setOnClickListener(new NumPadClickListener(numbers_entered_et, "0"));


        repeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatManualTest();
            }
        });
    }

    /**
     * Appends its digit to the field; with the one-character limit, a single press completes the
     * answer and triggers the check.
     */
    private class NumPadClickListener implements View.OnClickListener {
        EditText edt;
        String clickedText;

        public NumPadClickListener(EditText edt, String clickedText) {
            this.edt = edt;
            this.clickedText = clickedText;
        }

        @Override
        public void onClick(View v) {
            edt.setText(edt.getText().toString() + clickedText);
        }
    }

    /**
     * Configures the answer field: cursor hidden and selection kept at the end, length capped at
     * DIGIT_LENGTH, and a watcher that judges the answer once it reaches that length.
     */
    private void setEditTextAttrs(final EditText editText) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextIsSelectable(true);
        } else {
            editText.setRawInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        }
        // The length filter caps the field at DIGIT_LENGTH characters, so at most one digit is
        // held.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGIT_LENGTH)});
        editText.setSelection(editText.getText().length());
        editText.setCursorVisible(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setSelection(editText.getText().length());
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == DIGIT_LENGTH) {

                    // The count is compared as text: after three flashes, entering 3 passes and
                    // entering 2 shows the failure screen with a repeat button.
                    final boolean isNumCorrect = (numOfFlashlights + "").equals(s.toString());
                    initResultScreenManual(isNumCorrect);
                }

            }
        });

    }

    @Override
    public void onPermissionGranted(String permission) {

        // On a camera grant the camera is opened if absent, the texture attached and the automatic
        // run started, matching what runTest does when the permission is already held.
        if (permission.equals(Manifest.permission.CAMERA)) {
            if (mCamera == null) {
                openCamera();
            }
            attachSurfaceTexture();
            initAuto();
        } else {
            // Any other granted permission ends the test with a result whose data is false.
            TestResult nok = new TestResult();

            nok.data = Boolean.valueOf(false);

            test.onCompleted(nok);
        }
    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    protected void onNestedXMLElementStarted(String elementName, Attributes attrs) {
    }

    @Override
    protected void onNestedXMLElementEnded(String elementName) {
    }

    @Override
    protected void verify() throws ConfigurationException {
        // nothing to verify
    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    public int getTestImgIconId() {
        return 0;
    }

    @Override
    protected void cleanUp() {
        super.cleanUp();
        // Cancelling the timer keeps its onFinish from evaluating after the test has ended.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mCamera != null) {
            try {
                // Reconnect and stopPreview errors are ignored so the release below is still
                // attempted.
                mCamera.reconnect();
            } catch (Exception e) {
            }
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                mCamera.release();
                // isReleased exists only from Android 8.0, so older versions release the texture
                // without checking.
                if (surfaceTexture != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !surfaceTexture.isReleased())) {
                    surfaceTexture.release();
                }
            } catch (Exception e) {
                Timber.i(e, "#### exception releasing camera");
            } finally {
                // Clearing the camera in finally makes the null checks in toggleFlashLight and
                // takePicture skip any callbacks still pending.
                mCamera = null;
            }
        }
    }
}
