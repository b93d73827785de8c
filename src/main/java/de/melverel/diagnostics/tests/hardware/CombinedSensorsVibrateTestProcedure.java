/*
 * Runs a hardware check that makes the device vibrate in timed sessions and judges from motion
 * sensors and the microphone whether the vibration really took place. runTest lists the sensors
 * and registers VibrateSensorEventListener. It then starts at once, or waits for the
 * rotation-vector tilt gate or a 20 s fallback, before startVibration and startVibrating schedule
 * the sessions. Each session closes a still window of samples, starts an audio thread that records
 * the dominant frequency, vibrates, and later closes a vibrating window; the sample buffers are
 * shared between the listener and these callbacks. When the session counter reaches numOfSessions,
 * cleanUp and setUpForResult compare the per-window RMSD lists, the recorded frequencies and the
 * vibrating/still ratios, write them to sensors.txt and show them with buttons that lead to
 * complete.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.audio.fft.DoubleFFT_1D;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.io.IOUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.xml.sax.Attributes;

import timber.log.Timber;

/**
 * Transient fields are skipped by Java serialization, so they hold only views, system services and
 * the sensor listener, which runTest and its callees set up again on each run.
 */
public class CombinedSensorsVibrateTestProcedure extends HardwareTestProcedure {

    private static final long serialVersionUID = 7075810888239752113L;
    protected int imgIconId;

    @Override
    public void initialize(Attributes atts) {
        // Looks up a drawable by the name in the test_img_res_name attribute, defaulting to
        // TestBrokenPixels; getIdentifier returns 0 when no such drawable exists, and
        // getTestImgIconId then reports that 0.
        imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(
                XMLUtils.getAttribute(atts, "test_img_res_name", "TestBrokenPixels"), "drawable", Diagnostics.get().ctx.getPackageName());
    }

    @Override
    protected void runTest() {
        try {
            // Deletes any earlier sensors.txt so the log opened below in append mode starts empty
            // for this run; setUpForResult later reads the same path back into the status view.
            File sensors = new File(gui.getFilesDir() + File.separator + "sensors.txt");
            if (sensors.exists()) {
                sensors.delete();
            }
            sensors.createNewFile();
            pw = new PrintWriter(new FileWriter(sensors, true));
        } catch (IOException e) {
            e.printStackTrace();
        }


        SensorManager sensorManager = (SensorManager) gui.getSystemService(Context.SENSOR_SERVICE);
        // Each sensor is stored as "name type vendor" in supportedSensors; isSensorSupported
        // searches these strings, so this loop must run before startSensorListener and before the
        // rotation check below.
        List<Sensor> mList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : mList) {
            supportedSensors.add(sensor.getName() + " " + sensor.getType() + " " + sensor.getVendor());
            System.out.println("@@@@@@@@@@@@@@@@ " + sensor.getName() + " " + sensor.getType() + " " + sensor.getVendor());
        }

        lin = (LinearLayout) LayoutInflater.from(gui).inflate(
                R.layout.test_combined_vibration_sensors, new LinearLayout(gui), false);

        statusTxt = lin.findViewById(R.id.txt_vibration_sensors_status);

        setUpGUIForCustomLayout(lin);

        // Resets the tilt gate, the count of consecutive flat rotation-vector readings and whether
        // the last reading was flat, both updated in onSensorChanged.
        isLayingDownTrueMeasureCount = 0;
        wasLayingDownInPreviousMeasure = false;

        startSensorListener();

        vibrator = (Vibrator) gui.getSystemService(Context.VIBRATOR_SERVICE);

        // Without a rotation sensor there is no tilt gate, so vibration starts immediately;
        // otherwise onSensorChanged starts it after nine consecutive flat readings, or the delayed
        // fallback below does.
        if (!isSensorSupported("rotation")) {
            startVibration();
        } else {
            //don't start vibration if device is not laying down
            statusTxt.setText("");
            statusTxt.append("\n\nPlease place your device on a flat surface to start measuring." + "\n\n");
            Handler h = new Handler();
            // Fallback after 20 s. It fires only if no streak of flat readings is in progress. Once
            // the tilt gate has started the run it sets the count to -1, and this branch does the
            // same, so neither one starts a second run.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLayingDownTrueMeasureCount == 0 && !wasLayingDownInPreviousMeasure) {
                        isLayingDownTrueMeasureCount = -1;
                        startVibration();
                    }
                }
            }, 20000);
        }
    }

    /**
     * Starts a measurement run: empties the sample buffers and vibrating RMSD lists named here,
     * resets the session counter, writes a header to the log and hands off to startVibrating; with
     * no vibrator service the test is reported as skipped instead.
     */
    private void startVibration() {
        if (vibrator != null) {
            xValues.clear();
            yValues.clear();
            zValues.clear();
            xGValues.clear();
            yGValues.clear();
            zGValues.clear();
            gyroscopeXValues.clear();
            gyroscopeYValues.clear();
            xRMSDResults.clear();
            yRMSDResults.clear();
            zRMSDResults.clear();

            vibrateCount = 0;

            // oddRun is only read here, to choose the ON/OFF word in the header.
            pw.write("\n********************** start vibration Test, vibration set to " + (oddRun ? "ON" : "OFF") +
                    "\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + Build.VERSION.SDK_INT + "\n\n");
            startVibrating();
        } else {
            test.onSkipped();
        }
    }

    /**
     * Judges one axis's per-window RMSD values. It fails if any value is at or below minExpected,
     * if the summed absolute change between neighbours reaches avg * maxPeriodDiff, or if the
     * spread from the largest value reaches avg * maxRMSD. Example [0.5, 0.6, 0.4] with 0.1, 1.5,
     * 1: none below 0.1, changes 0.1 + 0.2 = 0.3 < 0.75, spread 0.6 - 0.4 = 0.2 < 0.5, so it
     * returns true.
     */
    private boolean wasVibrationCorrect(ArrayList<Float> arr, String axis, double minExpected, double maxPeriodDiff, double maxRMSD) {
        int maxValuesLowerThanExpectedCount = 0;
        double previousValue = 0;
        double maxValue = 0;
        double periodDiff = 0;
        double sum = 0;
        double allPeriodsDiff = 0;
        for (int i = 0; i < arr.size(); i++) {
            System.out.println("@@@@@@@@@@@@@ RMSD " + axis + ": " + String.valueOf(arr.get(i)));
            pw.write("\n\n@@@@@@@@@@@@@ RMSD " + axis + ": " + String.valueOf(arr.get(i)));

            if (arr.get(i) <= minExpected) {
                maxValuesLowerThanExpectedCount++;
            }

            // The maximum is only updated once the previous value is non-zero, so the first entry
            // is never taken on its own; for [0.9, 0.5] maxValue ends at 0.5.
            if (previousValue != 0 && maxValue < arr.get(i)) {
                maxValue = arr.get(i);
            }

            if (previousValue != 0) {
                periodDiff = Math.abs(previousValue - arr.get(i));
                allPeriodsDiff += periodDiff;
            }
            sum += arr.get(i);
            previousValue = arr.get(i);
        }

        double maxDiff = 0;

        for (int i = 0; i < arr.size(); i++) {
            if (maxDiff < (maxValue - arr.get(i))) {
                maxDiff = maxValue - arr.get(i);
            }
        }

        // An empty list gives avg 0, so the strict comparisons below against 0 fail and the axis
        // is judged incorrect.
        double avg = arr.size() == 0 ? 0 : (sum / arr.size());

        System.out.println("@@@@@@@@@@@@@ " + maxValuesLowerThanExpectedCount + " " + Math.abs(allPeriodsDiff) + " < " + (avg * maxPeriodDiff) + " | " + maxDiff + " < " + avg);

        boolean axisValuesOK = maxValuesLowerThanExpectedCount <= 0
                && Math.abs(allPeriodsDiff) < avg * maxPeriodDiff
                && maxDiff < avg * maxRMSD;

        pw.write("\n\n@@@@@@@@@@@@@ axis " + axis + "\n" +
                "Num of above min expected threshold: " + maxValuesLowerThanExpectedCount + "\n" +
                "Diff between periods: " + Math.abs(allPeriodsDiff) + " max accepted diff: " + (avg * maxRMSD) + "\n" +
                "Max diff: " + maxDiff + " max accepted: " + avg);

        return axisValuesOK;
    }

    /**
     * Turns the collected windows into a verdict, then shows the log and waits for a button press.
     * The verdict starts flagged when any axis in the accelerometer, gravity or gyroscope group
     * fails wasVibrationCorrect; an audio match near the vibration frequency, or passing the
     * vibrating-to-still ratio checks, can clear it again.
     */
    private void setUpForResult() {
        boolean cheated = false;
        boolean accValuesValid = false;
        boolean gyroValuesValid = false;
        boolean gravityValuesValid = false;

        // Each of the three flags becomes true as soon as one axis of its group fails, because the
        // negated result is OR-ed in; true here means that group failed.
        accValuesValid |= !wasVibrationCorrect(xRMSDResults, "X",
                0.1, 1.5, 1);
        accValuesValid |= !wasVibrationCorrect(yRMSDResults, "Y",
                0.1, 1.5, 1);
        accValuesValid |= !wasVibrationCorrect(zRMSDResults, "Z",
                0.1, 1.5, 1);

        // The gravity and gyroscope lists only receive values when those sensors delivered
        // samples, so on a device without them the list is empty and the group fails.
        gravityValuesValid |= !wasVibrationCorrect(xGRMSDResults, "X Gravity",
                0.0003, 3, 2.5);
        gravityValuesValid |= !wasVibrationCorrect(yGRMSDResults, "Y Gravity",
                0.0003, 3, 2.5);
        gravityValuesValid |= !wasVibrationCorrect(zGRMSDResults, "Z Gravity",
                0.000002, 3, 2.5);

        gyroValuesValid |= !wasVibrationCorrect(xGyRMSDResults, "X Gy",
                0.12, 1.5, 1);
        gyroValuesValid |= !wasVibrationCorrect(yGyRMSDResults, "Y Gy",
                0.12, 1.5, 1);
        gyroValuesValid |= !wasVibrationCorrect(zGyRMSDResults, "Z Gy",
                0.12, 1.5, 1);

        cheated = accValuesValid | gravityValuesValid | gyroValuesValid;

        if (cheated) {
            int countT = 0;

            // countT counts, for every recorded frequency in the open range 201–291 Hz, how many
            // list entries lie within ±20 Hz of it (each entry matches itself), and it is never
            // reset between entries. Example [250, 255, 600]: 250 matches 250 and 255 (countT 2),
            // then 255 matches 250 (countT 3), so the flag clears. The break leaves only the inner
            // loop.
            for (int i = 0; i < nFreqList.size(); i++) {
                int n = nFreqList.get(i);
                pw.write("\n\n@@@@@@@@@@@@@ freq while vibrating: " + n + "\n\n");
                for (int j = 0; j < nFreqList.size(); j++) {
                    if (n > 201 && n < 291) {
                        if (n >= nFreqList.get(j) - 20 && n <= nFreqList.get(j) + 20) {
                            countT++;
                            if (countT > 2) {
                                cheated = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Any failing axis keeps the flag; all three calls run because | does not short-circuit,
        // so each axis's ratio average is set before it is logged.
        if (cheated) {
            cheated = !silentVsVibratingRMSDValuesValidated(xRMSDResults, xSilentRMSDResults, "X")
                    | !silentVsVibratingRMSDValuesValidated(yRMSDResults, ySilentRMSDResults, "Y")
                    | !silentVsVibratingRMSDValuesValidated(zRMSDResults, zSilentRMSDResults, "Z");
            pw.write("\nRatios: " + xRatioAvg + " " + yRatioAvg + " " + zRatioAvg);

            if (!cheated) {
                // With all axes passing, the averaged ratios decide: X and Y both above 0.72, or X
                // + Y above 1.25 with Z above 0.85, and in either case X and Y within a factor of
                // 3 of each other. Example X 0.8, Y 0.9, Z 0.5: the first holds, 0.8 > 0.3 and 0.9
                // > 0.27, so the flag clears.
                boolean horizontalRatiosHigh = xRatioAvg > 0.72 & yRatioAvg > 0.72;
                boolean combinedRatiosHigh = xRatioAvg + yRatioAvg > 1.25 & zRatioAvg > 0.85;
                boolean horizontalRatiosBalanced = xRatioAvg > yRatioAvg / 3 & yRatioAvg > xRatioAvg / 3;
                System.out.println("@@@@@@@@@@@@@@@@ ratios valid: " + horizontalRatiosHigh + " " + combinedRatiosHigh + " " + horizontalRatiosBalanced);
                pw.write("\n\"Ratios valid: " + horizontalRatiosHigh + " " + combinedRatiosHigh + " " + horizontalRatiosBalanced);
                cheated = !((horizontalRatiosHigh | combinedRatiosHigh) & horizontalRatiosBalanced);
            }
        }

        System.out.println("@@@@@@@@ ratios cheated: " + cheated);

        // Closing flushes the writer, so the file read back below is complete.
        pw.close();
        pw.flush();

        statusTxt.setText("");
        try {
            statusTxt.setText(IOUtils.getStringFromFile(gui.getFilesDir().getAbsolutePath()
                    + File.separator + "sensors.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        lin.findViewById(R.id.lin_vibration_sensors_buttons).setVisibility(View.VISIBLE);

        // sendBroadcastSync delivers the vibration_sensors_logs intent to matching local receivers
        // before returning.
        lin.findViewById(R.id.btn_vibration_sensors_send_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("vibration_sensors_logs");
                LocalBroadcastManager.getInstance(gui).sendBroadcastSync(intent);
            }
        });

        // Copied into a final local so the anonymous listener can capture it; the Continue button
        // is the path from here to complete.
        final boolean finalCheated = cheated;
        lin.findViewById(R.id.btn_vibration_sensors_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete(finalCheated);
            }
        });
    }

    /**
     * Divides each vibrating RMSD by the still RMSD at the same index, so silent must hold at
     * least as many entries as vibrating. It stores the mean ratio in the axis's field (any axis
     * other than X or Y goes to Z) and fails only when the summed change between neighbours
     * exceeds mean * 3 for Z or mean * 4 otherwise and the spread from the largest ratio exceeds
     * the mean. Example [2, 3, 2]: mean 2.33, change 2 < 9.33 on X, so it passes.
     */
    private boolean silentVsVibratingRMSDValuesValidated(ArrayList<Float> vibrating, ArrayList<Float> silent, String axis) {
        double sum = 0, previousValue = 0, periodDiff = 0, allPeriodsDiff = 0, maxDiff = 0, maxValue = 0;
        // Every pair contributes to the sum, and the division below uses the full size.
        for (int i = 0; i < vibrating.size(); i++) {
            double ratio = (vibrating.get(i) / silent.get(i));
            System.out.println("@@@@@@@@@@@@@ ratio " + axis + " " + ratio);
            if (maxValue < ratio) {
                maxValue = ratio;
            }
            if (previousValue != 0) {
                periodDiff = Math.abs(previousValue - ratio);
                allPeriodsDiff += periodDiff;
            }
            sum += ratio;
            previousValue = ratio;
        }

        // An empty vibrating list makes the mean 0/0, which is NaN, so every comparison in the
        // return is false and the axis passes.
        if (axis.equals("X")) {
            xRatioAvg = (sum / vibrating.size());
        } else if (axis.equals("Y")) {
            yRatioAvg = (sum / vibrating.size());
        } else {
            zRatioAvg = (sum / vibrating.size());
        }

        for (int i = 0; i < vibrating.size(); i++) {
            if (maxDiff < (maxValue - (vibrating.get(i) / silent.get(i)))) {
                maxDiff = maxValue - (vibrating.get(i) / silent.get(i));
            }
        }
        String msg = "@@@@@@@@@@@@@ ratio " + axis + " avg " + (sum / vibrating.size()) + " diff: " + allPeriodsDiff + " < " +
                ((sum / vibrating.size()) * (axis.equals("Z") ? 3 : 4)) + " maxDiff: " + maxDiff;
        System.out.println(msg);
        pw.write("\n" + msg + "\n");

        return !(allPeriodsDiff > ((sum / vibrating.size()) * (axis.equals("Z") ? 3 : 4))
                & (maxDiff > (sum / vibrating.size())));
    }

    /**
     * Restores the normal test layout and ends the test: a clean verdict completes it as passed,
     * and a flagged one asks the user to retry (repeatTest) or skip (skipTest).
     */
    private void complete(boolean cheated) {
        resetGUIAfterCustomLayout();
        if (cheated) {
            askUserFeedback(R.string.VIBRATION_SENSORS_CHEATED, R.string.NO_RETRY, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            repeatTest();
                        }
                    }, R.string.SKIP,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            skipTest();
                        }
                    });
        } else {
            completeTest(true);
        }
        pw.close();
        pw.flush();
    }

    /**
     * Saves the ringer and notification vibrate settings so cleanUp can restore them, forces both
     * on, then schedules every session up front; nothing waits here, and all later work happens in
     * the delayed callbacks.
     */
    private void startVibrating() {
        if (Diagnostics.get() == null) {
            Timber.w("Diagnostics == null, can't start VibrationSensors Test");
            return;
        }

        AudioManager audioManager = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
        nPrevVibrationSettingRinger = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        nPrevVibrationSettingNotification = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);

        int randomVibrationDuration;
        int randomNoVibrationDuration;

        int prevRandomVibrationDuration = 0;
        int prevRandomNoVibrationDuration;

        // Both branches pick 5 sessions; only the random ranges below differ by API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            numOfSessions = 5;
        } else {
            numOfSessions = 5;
        }

        for (int i = 1; i <= numOfSessions; i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, Random gives vibration 80–499 ms and silence 120–539 ms; from
                // Lollipop on, ThreadLocalRandom gives 420–440 ms and 320–340 ms, with the upper
                // bound exclusive.
                randomVibrationDuration = new Random().nextInt(500 - 80) + 80;
                randomNoVibrationDuration = new Random().nextInt(540 - 120) + 120;
            } else {
                randomVibrationDuration = ThreadLocalRandom.current().nextInt(420, 441);
                randomNoVibrationDuration = ThreadLocalRandom.current().nextInt(320, 341);
            }

            // Session i starts at i times its own fresh vibration plus silence. When that is
            // earlier than the running end kept from the previous session, silence grows by half
            // plus 100 ms. Example: session 1 with 430/330 sets the running end to 760 + 430 =
            // 1190; session 2 with 430/330 gives 1520 < 1620, so silence becomes 330 + 265 = 595
            // and the session is scheduled at 2 * 1025 = 2050 ms.
            prevRandomNoVibrationDuration = (i) * (randomVibrationDuration + randomNoVibrationDuration);

            if (prevRandomNoVibrationDuration < (prevRandomVibrationDuration + randomVibrationDuration)) {
                System.out.println("@@@@@@@@@@@@@@@ adjust " + prevRandomNoVibrationDuration + "<" + prevRandomVibrationDuration);
                int extraNoVibrationDuration = (randomNoVibrationDuration / 2) + 100;
                randomNoVibrationDuration += extraNoVibrationDuration;
                prevRandomVibrationDuration = (i) * (randomVibrationDuration + randomNoVibrationDuration + extraNoVibrationDuration);
            } else {
                prevRandomVibrationDuration = prevRandomNoVibrationDuration + randomVibrationDuration;
            }

            System.out.println("@@@@@@@@@@@@@ session len vibration: " + randomVibrationDuration + ", silence: " + randomNoVibrationDuration);
            pw.write("\n\n" + Formatting.timestamp() + "@@@@@@@@@@@@@ session len vibration: " + randomVibrationDuration + ", silence: " + randomNoVibrationDuration);
            scheduleCalculate((i) * (randomVibrationDuration + randomNoVibrationDuration), randomVibrationDuration);
            System.out.println("@@@@@@@@@@@@@ prevRandomVibrationDuration len: " + prevRandomVibrationDuration);
        }
    }

    /**
     * At the delay it closes the samples so far as a still window (true feeds the Silent lists)
     * and starts a recording thread. It vibrates for durVibration unless numOfSessions - 1
     * sessions have already ended, and after durVibration + 100 ms stops recording and counts the
     * session. The session that brings vibrateCount to numOfSessions runs cleanUp and
     * setUpForResult instead of closing a vibrating window, so the vibrating lists get at most
     * numOfSessions - 1 entries.
     */
    private synchronized void scheduleCalculate(final long vibrationDelay, final long durVibration) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateRMSDForAccelerometers(true);
                shouldFreqListeningContinue = true;
                listenForVibration();
                //Start `numOfSessions` - 1 times
                if (vibrateCount < numOfSessions - 1) {
                    try {
                        // If the AudioAttributes overload throws anything, the fallback uses a
                        // one-shot pattern: wait 0 ms, vibrate durVibration ms, and -1 for no
                        // repeat.
                        vibrator.vibrate(durVibration, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    } catch (Throwable ignored) {
                        long[] pattern = {0, durVibration, 0};
                        vibrator.vibrate(pattern, -1);
                    }
                }

                if (vibrateCount < numOfSessions) {
                    new Handler(gui.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shouldFreqListeningContinue = false;
                            vibrateCount++;
                            if (vibrateCount == numOfSessions) {
                                cleanUp();
                                setUpForResult();
                            } else {
                                calculateRMSDForAccelerometers(false);
                            }
                        }
                    }, durVibration + 100);
                }
            }
        }, vibrationDelay);
    }

    /**
     * Copies a sample list into one of three period arrays, picked by how many entries the X still
     * list (flag true) or X vibrating list (flag false) holds: 1, 2 or 3 select Period1–3, and any
     * other count stores nothing. The X count picks the slot for all three axes, and the arrays
     * are sized from xValues, or from zValues for the still Z arrays.
     */
    private void addAccValuesToArray(ArrayList<Float> value, String axis, boolean isVibrating) {
        if (isVibrating) {
            if (axis.equals("X")) {
                System.out.println("@@@@@@@@@@@ add x arr : a " + xSilentRMSDResults.size());
                if (xSilentRMSDResults.size() == 1) {
                    xSilentPeriod1 = new Float[xValues.size()];
                    value.toArray(xSilentPeriod1);
                } else if (xSilentRMSDResults.size() == 2) {
                    xSilentPeriod2 = new Float[xValues.size()];
                    value.toArray(xSilentPeriod2);
                } else if (xSilentRMSDResults.size() == 3) {
                    xSilentPeriod3 = new Float[xValues.size()];
                    value.toArray(xSilentPeriod3);
                }
            } else if (axis.equals("Y")) {
                if (xSilentRMSDResults.size() == 1) {
                    ySilentPeriod1 = new Float[xValues.size()];
                    value.toArray(ySilentPeriod1);
                } else if (xSilentRMSDResults.size() == 2) {
                    ySilentPeriod2 = new Float[xValues.size()];
                    value.toArray(ySilentPeriod2);
                } else if (xSilentRMSDResults.size() == 3) {
                    ySilentPeriod3 = new Float[xValues.size()];
                    value.toArray(ySilentPeriod3);
                }
            } else if (axis.equals("Z")) {
                if (xSilentRMSDResults.size() == 1) {
                    zSilentPeriod1 = new Float[zValues.size()];
                    value.toArray(zSilentPeriod1);
                } else if (xSilentRMSDResults.size() == 2) {
                    System.out.println("@@@@@@@@@@@@@@ z v2 " + zValues.size());
                    zSilentPeriod2 = new Float[zValues.size()];
                    value.toArray(zSilentPeriod2);
                } else if (xSilentRMSDResults.size() == 3) {
                    System.out.println("@@@@@@@@@@@@@@ z v3 " + zValues.size());
                    zSilentPeriod3 = new Float[zValues.size()];
                    value.toArray(zSilentPeriod3);
                }
            }
        } else {
            if (axis.equals("X")) {
                if (xRMSDResults.size() == 1) {
                    System.out.println("@@@@@@@@@@ add to vibration xPeriod 1");
                    xPeriod1 = new Float[xValues.size()];
                    value.toArray(xPeriod1);
                } else if (xRMSDResults.size() == 2) {
                    xPeriod2 = new Float[xValues.size()];
                    value.toArray(xPeriod2);
                } else if (xRMSDResults.size() == 3) {
                    xPeriod3 = new Float[xValues.size()];
                    value.toArray(xPeriod3);
                }
            } else if (axis.equals("Y")) {
                if (xRMSDResults.size() == 1) {
                    yPeriod1 = new Float[xValues.size()];
                    value.toArray(yPeriod1);
                } else if (xRMSDResults.size() == 2) {
                    yPeriod2 = new Float[xValues.size()];
                    value.toArray(yPeriod2);
                } else if (xRMSDResults.size() == 3) {
                    yPeriod3 = new Float[xValues.size()];
                    value.toArray(yPeriod3);
                }
            } else if (axis.equals("Z")) {
                if (xRMSDResults.size() == 1) {
                    zPeriod1 = new Float[xValues.size()];
                    value.toArray(zPeriod1);
                } else if (xRMSDResults.size() == 2) {
                    zPeriod2 = new Float[xValues.size()];
                    value.toArray(zPeriod2);
                } else if (xRMSDResults.size() == 3) {
                    zPeriod3 = new Float[xValues.size()];
                    value.toArray(zPeriod3);
                }
            }
        }
    }

    /**
     * Closes the current sample window. It appends each accelerometer axis's RMSD to the vibrating
     * lists (false, plus gravity and gyroscope when they have samples) or the still lists (true),
     * then empties the buffers. The flag is kept in isVibrating, which only labels the
     * accelerometer log lines written until the next call.
     */
    private void calculateRMSDForAccelerometers(boolean isVibrating) {
        this.isVibrating = isVibrating;
        if (!isVibrating) {
            // With no accelerometer samples it returns before clearing, so other sensors' samples
            // carry over into the next window and no list gains an entry.
            if (xValues.size() == 0) {
                pw.write("\n\n@@@@@@@@@@@ RMSD vibration check: no X acc. values yet" + "\n\n");
                return;
            }
            double XRMSDResult = RMSD(xValues);
            double YRMSDResult = RMSD(yValues);
            double ZRMSDResult = RMSD(zValues);
            if (xValues.size() > 0) {
                System.out.println("@@@@@@@@@@@ RMSD vibrating: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + " " + xValues.size());
                pw.write("\n\n@@@@@@@@@@@ RMSD vibrating: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + "\n\n");
                statusTxt.append("\n" + Formatting.timestamp() + "RMSD still/vibrating results: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + " of sample size: " + xValues.size());
            }
            xRMSDResults.add((float) XRMSDResult);
            yRMSDResults.add((float) YRMSDResult);
            zRMSDResults.add((float) ZRMSDResult);

            if (xGValues.size() > 0) {
                xGRMSDResults.add((float) RMSD(xGValues));
                yGRMSDResults.add((float) RMSD(yGValues));
                zGRMSDResults.add((float) RMSD(zGValues));
            }

            if (gyroscopeXValues.size() > 0) {
                xGyRMSDResults.add((float) RMSD(gyroscopeXValues));
                yGyRMSDResults.add((float) RMSD(gyroscopeYValues));
                zGyRMSDResults.add((float) RMSD(gyroscopeZValues));
            }
        } else {
            if (xValues.size() == 0) {
                pw.write("\n\n@@@@@@@@@@@ RMSD silent check: no X acc. values yet" + "\n\n");
                return;
            }
            double XRMSDResult = RMSD(xValues);
            double YRMSDResult = RMSD(yValues);
            double ZRMSDResult = RMSD(zValues);
            if (xValues.size() > 0) {
                System.out.println("@@@@@@@@@@@ RMSD silent: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + " " + xValues.size());
                pw.write("\n\n@@@@@@@@@@@ RMSD silent: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + "\n\n");
                statusTxt.append("\n" + Formatting.timestamp() + "RMSD still/vibrating results: " + XRMSDResult + " " + YRMSDResult + " " + ZRMSDResult + " of sample size: " + xValues.size());
                // yValues and zValues are read at the last index of xValues, which relies on all
                // three growing together as onSensorChanged does.
                statusTxt.append("\n" + Formatting.timestamp() + "End Accelerometer " + xValues.get(xValues.size() - 1) + " " + yValues.get(xValues.size() - 1) + " " + zValues.get(xValues.size() - 1));
            }
            xSilentRMSDResults.add((float) XRMSDResult);
            ySilentRMSDResults.add((float) YRMSDResult);
            zSilentRMSDResults.add((float) ZRMSDResult);
        }

        // All sample buffers are cleared, so each RMSD covers only the window since the last call.
        xValues.clear();
        yValues.clear();
        zValues.clear();
        xGValues.clear();
        yGValues.clear();
        zGValues.clear();
        gyroscopeXValues.clear();
        gyroscopeYValues.clear();
        gyroscopeZValues.clear();
    }

    /**
     * Population standard deviation around the mean: squared deviations summed and divided by n,
     * not n - 1. Example [1, 2, 3]: mean 2, squares 1 + 0 + 1 = 2, sqrt(2 / 3) ≈ 0.816. An empty
     * list throws from sum.
     */
    private static double RMSD(ArrayList<Float> arr) {
        double mean = mean(arr);
        double rmsd = 0;
        double n_samples = arr.size();
        for (double num : arr) {
            rmsd = rmsd + (num - mean) * (num - mean);
        }
        rmsd = Math.sqrt(rmsd / n_samples);
        return rmsd;
    }

    /**
     * Same measure with a supplied mean, skipping null slots but still dividing by the full
     * length, so nulls lower the result. Example [1, null, 3] with mean 2: sqrt((1 + 1) / 3) ≈
     * 0.816.
     */
    private static double RMSDAvg(Float[] arr, double mean) {
        double rmsd = 0;
        double n_samples = arr.length;
        System.out.println("@@@@@@@@@@@@ RMSDAVG size: " + arr.length + " " + mean);
        for (Float value : arr) {
            if (value == null) {
                continue;
            }
            // The difference is narrowed to float before squaring, so each term carries float
            // precision.
            float diff = (float) (value - mean);
            rmsd = rmsd + diff * diff;
        }
        rmsd = Math.sqrt(rmsd / n_samples);
        return rmsd;
    }

    private static double mean(ArrayList<Float> data) {
        return sum(data) / data.size();
    }

    /**
     * strictfp keeps the additions at IEEE 754 double precision; null or empty input throws
     * IllegalArgumentException, which mean and RMSD do not catch.
     */
    public static strictfp double sum(ArrayList<Float> data) {
        if (data == null || data.size() == 0) {
            throw new IllegalArgumentException("The data array either is null or does not contain any data.");
        }

        // compute the sum of the data in the array
        double sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum = sum + data.get(i);
        }
        return sum;
    }

    /**
     * Records from the default microphone on a new audio-priority thread until
     * shouldFreqListeningContinue turns false, estimating the dominant frequency of each
     * 4096-sample buffer. Only the estimate from the last buffer read is appended to nFreqList,
     * which setUpForResult scans. If the recorder fails to initialise, it is released and nothing
     * is appended.
     */
    private void listenForVibration() {
        freq_d = 0;
        Thread recordThread = new Thread(new Runnable() {
            public void run() {
                DecimalFormat df = new DecimalFormat("#.###");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                short[] buffer = new short[BUFFER_SIZE];
                double[] d = new double[BUFFER_SIZE];
                double max = Double.NEGATIVE_INFINITY;
                int index = -1;
                record = new AudioRecord(
                        MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    return;
                }

                record.startRecording();

                while (shouldFreqListeningContinue) {
                    record.read(buffer, 0, buffer.length);

                    for (int i = 0; i < buffer.length; i++) {
                        // Scales the 16-bit samples by 1/32768 into [-1, 1).
                        d[i] = ((double) buffer[i]) / 32768.0;
                    }

                    DoubleFFT_1D fft = new DoubleFFT_1D(d.length);
                    // At double length, the samples fill the first half and the second half stays
                    // zero before the in-place forward transform.
                    double[] fftData = new double[d.length * 2];
                    System.arraycopy(d, 0, fftData, 0, d.length);
                    fft.realForward(fftData);

                    max = Double.NEGATIVE_INFINITY;
                    index = -1;

                    // Reads the array as consecutive (real, imaginary) pairs and keeps the pair
                    // index with the largest magnitude.
                    for (int i = 0; i < fftData.length / 2; i++) {
                        double real = fftData[2 * i];
                        double imaginary = fftData[2 * i + 1];
                        double mag = Math.sqrt(real * real + imaginary * imaginary);
                        if (mag > max) {
                            max = mag;
                            index = i;
                        }
                    }
                    // Converts the index to hertz with bin width SAMPLE_RATE / 4096, about 10.8
                    // Hz, in integer arithmetic. Example: index 24 gives 24 * 44100 / 4096 = 258
                    // Hz, inside the 201–291 band that setUpForResult looks for.
                    int frequency = index * SAMPLE_RATE / (fftData.length / 2);
                    df.setRoundingMode(RoundingMode.CEILING);

                    freq_d = frequency;
                }
                System.out.println("@@@@@@@@@@@@@@@@@ rec freq: " + freq_d);
                nFreqList.add(freq_d);

                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
                record = null;
            }
        });
        recordThread.start();
    }

    /**
     * Registers the listener only when an accelerometer exists, and then the other four sensors
     * when isSensorSupported finds their keyword, all at SENSOR_DELAY_UI. Without an
     * accelerometer, xValues never fills and every window is skipped.
     */
    private void startSensorListener() {
        SensorManager mSensorManager = (SensorManager) Diagnostics.get().ctx.getSystemService(Context.SENSOR_SERVICE);
        listener = new VibrateSensorEventListener();

        if (mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
            mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

            if (isSensorSupported("magnet")) {
                mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (isSensorSupported("gyro")) {
                mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            }
            if (isSensorSupported("rotation")) {
                mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
            }
            if (isSensorSupported("gravity")) {
                mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Only the stored side is lowercased, so the keyword must be passed in lowercase. The first
     * substring hit returns true, and an empty supportedSensors returns false.
     */
    private boolean isSensorSupported(String sensorName) {
        for (String sensor : supportedSensors) {
            if (sensor.toLowerCase().contains(sensorName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes each event by sensor type. Gyroscope, accelerometer and gravity samples go into the
     * shared buffers that calculateRMSDForAccelerometers drains, the magnetometer combined with
     * the last accelerometer reading updates a heading, and the rotation vector drives the tilt
     * gate that starts the run.
     */
    class VibrateSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            int type = sensor.getType();
            double norm;
            switch (type) {
                case Sensor.TYPE_GYROSCOPE:
                    float[] values = event.values.clone();
                    // Gyroscope readings are scaled to a unit vector, so the buffers hold rotation
                    // direction, not rate; an all-zero reading divides 0 by 0 and stores NaN.
                    norm = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
                    values[0] = (float) (values[0] / norm);
                    values[1] = (float) (values[1] / norm);
                    values[2] = (float) (values[2] / norm);
                    gyroscopeXValues.add(values[0]);
                    gyroscopeYValues.add(values[1]);
                    gyroscopeZValues.add(values[2]);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    xValues.add(event.values[0]);
                    yValues.add(event.values[1]);
                    zValues.add(event.values[2]);
                    // Every accelerometer sample is also logged, labelled with the isVibrating
                    // value current at that moment.
                    pw.write("\n" + Formatting.timestamp() + "Add acc. vibrating: " + (isVibrating ? "ON " : "OFF ") +
                            event.values[0] + " " + event.values[1] + " " + event.values[2]);
                    System.out.println("\n" + Formatting.timestamp() + " Add acc. vibrating: " + (isVibrating ? "ON " : "OFF ")
                            + event.values[0] + " " + event.values[1] + " " + event.values[2]);

                    // Kept for the magnetometer branch, which needs an accelerometer reading
                    // before it can build a rotation matrix.
                    System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                    mLastAccelerometerSet = true;
                    break;
                case Sensor.TYPE_GRAVITY:
                    xGValues.add(event.values[0]);
                    yGValues.add(event.values[1]);
                    zGValues.add(event.values[2]);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:

                    System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                    mLastMagnetometerSet = true;

                    if (mLastAccelerometerSet && mLastMagnetometerSet) {
                        SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                        SensorManager.getOrientation(mR, mOrientation);
                        // Example: an azimuth of -90° becomes (-90 + 360) % 360 = 270 and is
                        // stored as -270.
                        float azimuthInDegrees = (float) (Math.toDegrees(mOrientation[0]) + 360) % 360;
                        mCurrentDegree = -azimuthInDegrees;
                        System.out.println("@@@@@@@@@@@@@@@@@@ mCurrentDegree: " + mCurrentDegree);
                    }

                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    float[] vRotation = event.values.clone();
                    // Normalize the rotation quaternion
                    norm = Math.sqrt(vRotation[0] * vRotation[0] + vRotation[1] * vRotation[1] + vRotation[2] * vRotation[2] + vRotation[3] * vRotation[3]);
                    vRotation[0] = (float) (vRotation[0] / norm);
                    vRotation[1] = (float) (vRotation[1] / norm);
                    vRotation[2] = (float) (vRotation[2] / norm);
                    vRotation[3] = (float) (vRotation[3] / norm);
                    double qx = vRotation[0];
                    double qy = vRotation[1];
                    double qz = vRotation[2];
                    double qw = vRotation[3];
                    // Converts the quaternion to rotation about x (rPitch) and about y (rRoll) in
                    // degrees; the flat test below needs both within ±15°.
                    double rPitch = Math.atan2(2 * (qw * qx + qy * qz), 1 - 2 * (qx * qx + qy * qy)) * (180 / Math.PI);
                    double sinRoll = 2 * (qw * qy - qz * qx);
                    // asin is undefined outside [-1, 1], so clamp to +-90 degrees
                    double rRoll;
                    if (Math.abs(sinRoll) >= 1) {
                        rRoll = Math.copySign(Math.PI / 2, sinRoll) * (180 / Math.PI);
                    } else {
                        rRoll = Math.asin(sinRoll) * (180 / Math.PI);
                    }

                    //set TRUE if phone is laying roughly flat
                    boolean isLayingDownTemp = rRoll <= 15 && rRoll >= -15 && rPitch <= 15 && rPitch >= -15;

                    // Counts consecutive flat readings: it acts only while the count is 0 or the
                    // previous reading was flat, and a tilted reading resets it to 0. The ninth
                    // flat reading in a row sets -1 and starts the run. With -1 and the previous
                    // flag false the condition never holds again, so later readings are ignored.
                    if (isLayingDownTrueMeasureCount == 0 || wasLayingDownInPreviousMeasure) {
                        if (isLayingDownTemp) {
                            isLayingDownTrueMeasureCount++;
                            wasLayingDownInPreviousMeasure = true;

                            if (isLayingDownTrueMeasureCount > 8) {
                                Timber.d("@@@@@@@@@@@@@@@ tilt ok");
                                isLayingDownTrueMeasureCount = -1;
                                wasLayingDownInPreviousMeasure = false;
                                startVibration();
                            }
                        } else {
                            isLayingDownTrueMeasureCount = 0;
                            wasLayingDownInPreviousMeasure = false;
                        }
                    }

                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Restores the vibrate settings saved by startVibrating and unregisters the sensor listener;
     * scheduleCalculate calls it just before setUpForResult.
     */
    @Override
    protected void cleanUp() {
        super.cleanUp();

        AudioManager audioManager = (AudioManager) gui.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, nPrevVibrationSettingRinger);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, nPrevVibrationSettingNotification);

        SensorManager mSensorManager = (SensorManager) gui.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.unregisterListener(listener);
    }

    @Override
    public int getTestImgIconId() {
        return imgIconId;
    }

    @Override
    protected void initializeTransientFields() {

    }

    @Override
    protected void onNestedXMLElementStarted(String elementName, Attributes atts) {
    }

    @Override
    protected void onNestedXMLElementEnded(String elementName) {
    }

    @Override
    protected void verify() throws ConfigurationException {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    /**
     * Writer for sensors.txt, opened in runTest and closed in setUpForResult and again in
     * complete; every log step in this class writes through it.
     */
    private PrintWriter pw = null;
    private static boolean oddRun = true;
    /**
     * Filled in runTest with one "name type vendor" string per sensor and read by
     * isSensorSupported.
     */
    private ArrayList<String> supportedSensors = new ArrayList<>();
    private transient TextView statusTxt = null;
    private int nPrevVibrationSettingRinger = 0;
    private int nPrevVibrationSettingNotification = 0;
    /**
     * Set to 5 by startVibrating; vibrateCount counts finished sessions, and reaching
     * numOfSessions triggers the result.
     */
    private int numOfSessions = 0;
    private int vibrateCount = 0;

    /**
     * Per-window accelerometer RMSDs: vibrating windows come from
     * calculateRMSDForAccelerometers(false) and the Silent lists from true;
     * silentVsVibratingRMSDValuesValidated pairs them by index.
     */
    private ArrayList<Float> xRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> yRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> zRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> xSilentRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> ySilentRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> zSilentRMSDResults = new ArrayList<Float>();
    /**
     * Gravity (G) and gyroscope (Gy) RMSDs, appended only for vibrating windows in which those
     * sensors delivered samples.
     */
    private ArrayList<Float> xGRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> yGRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> zGRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> xGyRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> yGyRMSDResults = new ArrayList<Float>();
    private ArrayList<Float> zGyRMSDResults = new ArrayList<Float>();
    private transient LinearLayout lin = null;

    /**
     * These arrays are filled only through addAccValuesToArray.
     */
    private Float[] xPeriod1 = {};
    private Float[] xPeriod2 = {};
    private Float[] xPeriod3 = {};
    private Float[] xSilentPeriod1 = {};
    private Float[] xSilentPeriod2 = {};
    private Float[] xSilentPeriod3 = {};

    private Float[] yPeriod1 = {};
    private Float[] yPeriod2 = {};
    private Float[] yPeriod3 = {};
    private Float[] ySilentPeriod1 = {};
    private Float[] ySilentPeriod2 = {};
    private Float[] ySilentPeriod3 = {};

    private Float[] zPeriod1 = {};
    private Float[] zPeriod2 = {};
    private Float[] zPeriod3 = {};
    private Float[] zSilentPeriod1 = {};
    private Float[] zSilentPeriod2 = {};
    private Float[] zSilentPeriod3 = {};
    private transient Vibrator vibrator;
    private boolean isVibrating = false;
    /**
     * Frequency from the latest audio buffer, reset to 0 when each recording starts.
     */
    private int freq_d = 0;
    /**
     * At 44.1 kHz, a 4096-sample buffer covers about 93 ms.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Recorder of the most recently started listenForVibration thread, set back to null after
     * release.
     */
    private AudioRecord record = null;
    private final ArrayList<Integer> nFreqList = new ArrayList<>();

    private transient VibrateSensorEventListener listener;

    /**
     * Written on the main thread and polled by the recording thread, and volatile so that the loop
     * sees the stop.
     */
    private volatile boolean shouldFreqListeningContinue;

    /**
     * Mean vibrating/still ratios per axis, written by silentVsVibratingRMSDValuesValidated and
     * read in setUpForResult.
     */
    private double xRatioAvg = 0;
    private double yRatioAvg = 0;
    private double zRatioAvg = 0;

    /**
     * Buffers for the open window: the listener appends to them, and startVibration and each
     * calculateRMSDForAccelerometers call that finds accelerometer samples empty them.
     */
    private ArrayList<Float> xValues = new ArrayList<Float>();
    private ArrayList<Float> yValues = new ArrayList<Float>();
    private ArrayList<Float> zValues = new ArrayList<Float>();
    private ArrayList<Float> xGValues = new ArrayList<Float>();
    private ArrayList<Float> yGValues = new ArrayList<Float>();
    private ArrayList<Float> zGValues = new ArrayList<Float>();
    private ArrayList<Float> gyroscopeXValues = new ArrayList<Float>();
    private ArrayList<Float> gyroscopeYValues = new ArrayList<Float>();
    private ArrayList<Float> gyroscopeZValues = new ArrayList<Float>();

    //magnetic sensor
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Reused output arrays for getRotationMatrix and getOrientation; mCurrentDegree is only
     * printed.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0f;

    //rotation sensor
    private int isLayingDownTrueMeasureCount = 0;
    private boolean wasLayingDownInPreviousMeasure = false;
}
