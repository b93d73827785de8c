package de.meldalio.android.smartphonehilfe.tests.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewConfiguration;

/**
 * From the home screen: the hardware tile of the diagnostics screen (group 5) shows the
 * hardware tiles; a tile runs its interactive tests, which take the user's answers (keys, touches,
 * sensor events) and give their verdicts.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareGroupTest {

    @After
    public void tearDown() {
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        AppFlow.reset();
    }

    /** Opens the hardware tiles of the diagnostics screen. */
    public static DiagnosticsFragmentActivity openHardwareTiles() {
        AppFlow.startHome().findViewById(R.id.lin_diag).performClick();
        DiagnosticsFragmentActivity diagnostics =
                Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup().get();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.lin_diag_hardware).performClick();
        AppFlow.idle(0);
        return diagnostics;
    }

    /** Taps a hardware tile and starts its tests. */
    public static void runTile(DiagnosticsFragmentActivity diagnostics, int tileId) {
        diagnostics.findViewById(tileId).performClick();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_cont).performClick();
        AppFlow.idle(0);
    }

    /** The evaluation of each test of the hardware group that has a result, by test name. */
    public static Map<String, Integer> evaluations() {
        Map<String, Integer> evaluations = new LinkedHashMap<>();
        for (de.melverel.diagnostics.engine.Test test : DiagnosticsModel.get().allTests()) {
            if (test.getTestGroup().getIdaId() == 5 && test.getResult() != null) {
                evaluations.put(test.getName(), test.getResultEvaluation());
            }
        }
        return evaluations;
    }

    /** Taps Continue on the status a finished test shows; the next test of the tile starts. */
    public static void next(DiagnosticsFragmentActivity diagnostics) {
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_continue).performClick();
        AppFlow.idle(0);
    }

    private static void press(DiagnosticsFragmentActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AppFlow.idle(1000);
        next(activity);
    }

    @Test
    public void theButtonsTileTakesEachKeyTheTestAsksFor() {
        // a phone without menu and back keys: the app leaves those key tests out
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        DiagnosticsFragmentActivity diagnostics = openHardwareTiles();
        runTile(diagnostics, R.id.lin_sec_apps);

        assertEquals("TestHardwareButtonVolumeUp", Diagnostics.get().currentTest.getName());
        // three wrong keys, each counted once: the test allows five and still waits for the right one
        for (int i = 0; i < 3; i++) {
            diagnostics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            AppFlow.idle(1000);
        }
        press(diagnostics, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("TestHardwareButtonVolumeDown", Diagnostics.get().currentTest.getName());
        press(diagnostics, KeyEvent.KEYCODE_VOLUME_DOWN);

        Map<String, Integer> evaluations = evaluations();
        assertEquals(TestResult.Evaluation.OK, (int) evaluations.get("TestHardwareButtonVolumeUp"));
        assertEquals(TestResult.Evaluation.OK, (int) evaluations.get("TestHardwareButtonVolumeDown"));
    }

    @Test
    public void theButtonsTileTakesTheMenuKeyOnAPhoneWithOne() {
        DiagnosticsFragmentActivity diagnostics = openHardwareTiles();
        runTile(diagnostics, R.id.lin_sec_apps);

        assertEquals("TestHardwareButtonMenu", Diagnostics.get().currentTest.getName());
        press(diagnostics, KeyEvent.KEYCODE_MENU);

        assertEquals(TestResult.Evaluation.OK, (int) evaluations().get("TestHardwareButtonMenu"));
    }

    @Test
    public void theVibrationTileVibratesAndTakesTheUsersAnswer() {
        DiagnosticsFragmentActivity diagnostics = openHardwareTiles();
        runTile(diagnostics, R.id.lin_sec_advisor);

        diagnostics.findViewById(R.id.btn_continue).performClick();
        Vibrator vibrator = (Vibrator) AppFlow.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        AppFlow.idle(1500);
        // asked whether it vibrated: no
        diagnostics.findViewById(R.id.btn_skip).performClick();
        AppFlow.idle(1000);

        assertEquals(TestResult.Evaluation.PROBLEM, (int) evaluations().get("TestVibration"));
    }

    /** Wipes the cover of the wipe test with touches 40 px apart, leaving out the bottom-right corner if asked. */
    public static void wipe(DiagnosticsFragmentActivity diagnostics, boolean missCorner) {
        View cover = diagnostics.findViewById(R.id.img_wipe_display_cover);
        int width = diagnostics.getResources().getDisplayMetrics().widthPixels;
        int height = diagnostics.getResources().getDisplayMetrics().heightPixels;
        for (int y = 0; y < height + 40; y += 40) {
            for (int x = 0; x < width + 40; x += 40) {
                if (missCorner && x > width - 100 && y > height - 100) {
                    continue;
                }
                touch(cover, Math.min(x, width - 1), Math.min(y, height - 1));
            }
        }
    }

    private static void touch(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void theDisplayTileTakesTheWipeAndTheProximitySensor() {
        SensorManager sensors = (SensorManager) AppFlow.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setName("Proximity sensor");
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(proximity);
        DiagnosticsFragmentActivity diagnostics = openHardwareTiles();
        runTile(diagnostics, R.id.lin_sec_comm);

        diagnostics.findViewById(R.id.btn_continue).performClick();
        wipe(diagnostics, false);
        // the touch after the last covered pixel is gone ends the test
        touch(diagnostics.findViewById(R.id.img_wipe_display_cover), 5, 5);
        AppFlow.idle(2000);
        next(diagnostics);
        // no multitouch screen: that test cannot run; then the hand covers the proximity sensor
        next(diagnostics);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        AppFlow.idle(1000);

        Map<String, Integer> evaluations = evaluations();
        assertEquals(TestResult.Evaluation.OK, (int) evaluations.get("TestWipeDisplay"));
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, (int) evaluations.get("TestMultitouch"));
        assertEquals(TestResult.Evaluation.OK, (int) evaluations.get("TestProximitySensor"));
    }

    @Test
    public void theAudioTilePlaysTheToneOnBothSpeakersAndTakesTheAnswers() {
        // the test tone plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE);
        DiagnosticsFragmentActivity diagnostics = openHardwareTiles();
        runTile(diagnostics, R.id.lin_sec_privacy);

        // the ear speaker plays at full call volume; asked whether it was heard: yes
        diagnostics.findViewById(R.id.btn_continue).performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        AppFlow.idle(1500);
        diagnostics.findViewById(R.id.btn_continue).performClick();
        next(diagnostics);
        // the loudspeaker plays; asked after 4 s: no
        diagnostics.findViewById(R.id.btn_continue).performClick();
        AppFlow.idle(4000);
        diagnostics.findViewById(R.id.btn_skip).performClick();
        AppFlow.idle(0);

        Map<String, Integer> evaluations = evaluations();
        assertEquals(TestResult.Evaluation.OK, (int) evaluations.get("TestInternalSpeaker"));
        assertEquals(TestResult.Evaluation.PROBLEM, (int) evaluations.get("TestExternalSpeaker"));
    }
}
