package de.meldalio.android.smartphonehilfe.tests.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.github.mikephil.charting.charts.BarChart;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The tests of the hardware group that sit on no tile (camera, flashlight, GPS, orientation and
 * combined sensors, connectors, microphone, speaker frequencies), run from the diagnostics screen through
 * Diagnostics.runTest in the hardware test area the running screen sets up, with the device's
 * answers from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareProceduresTest {

    private static final int NO_RESULT = Integer.MIN_VALUE;

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        ShadowAudioRecord.clearSource();
        AppFlow.reset();
    }

    /** Opens the hardware tiles and sets up the hardware test area as the running screen does. */
    private static DiagnosticsFragmentActivity open() {
        DiagnosticsFragmentActivity diagnostics = HardwareGroupTest.openHardwareTiles();
        Diagnostics.get().initHardwareTestsGUI(R.id.diaghardwaretestscommongui, R.id.diaghardwaretestscontainer, R.id.content_frame,
                R.id.btn_continue, R.id.test_repeat, R.id.btn_skip, R.id.reltopicon, R.id.txt_test_counter, R.id.reltoptitle, R.id.reltoptitle);
        return diagnostics;
    }

    private static void run(int idaId) {
        Diagnostics.get().runTest(idaId, Diagnostics.CALLER_ID_UI);
        AppFlow.idle(0);
    }

    private static int evaluation(int idaId) {
        for (de.melverel.diagnostics.engine.Test test : DiagnosticsModel.get().allTests()) {
            if (test.getIdaId() == idaId) {
                return test.getResult() == null ? NO_RESULT : test.getResultEvaluation();
            }
        }
        throw new AssertionError("no test " + idaId);
    }

    private static void tap(DiagnosticsFragmentActivity diagnostics, int id) {
        diagnostics.findViewById(id).performClick();
        AppFlow.idle(0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void grant(String permission) {
        shadowOf(AppFlow.app()).grantPermissions(permission);
    }

    @Test
    public void theCameraTestTakesAPictureAndAsksWhetherItLooksRight() {
        grant(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        DiagnosticsFragmentActivity diagnostics = open();

        run(94);
        tap(diagnostics, R.id.btn_continue);
        // the preview fills the screen; the user takes the picture
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        AppFlow.idle(1000);
        // asked whether the picture looks right: yes
        tap(diagnostics, R.id.btn_continue);

        assertEquals(TestResult.Evaluation.OK, evaluation(94));
    }

    @Test
    public void aPhoneWithoutCameraCannotBeTestedAndATorchNotSeenIsBroken() {
        DiagnosticsFragmentActivity diagnostics = open();
        run(94);
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation(94));

        // the flashlight test turns the camera's torch on
        grant(Manifest.permission.CAMERA);
        shadowOf(AppFlow.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        run(93);
        tap(diagnostics, R.id.btn_continue);
        // the torch blinks for its 3 s; asked whether it lit: no
        AppFlow.idle(3500);
        tap(diagnostics, R.id.btn_skip);

        assertEquals(TestResult.Evaluation.PROBLEM, evaluation(93));
    }

    /** Runs the GPS test while the receiver sees five satellites at the given signal strength. */
    private static int gps(float cn0DbHz) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        DiagnosticsFragmentActivity diagnostics = open();
        run(96);
        tap(diagnostics, R.id.btn_continue);

        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 5; svid++) {
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, cn0DbHz, 45f, svid * 60f, true, true, true, false, 0f, false, 0f);
        }
        LocationManager location = (LocationManager) AppFlow.app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 5; i++) {
            shadowOf(location).simulateGnssStatus(satellites.build());
            AppFlow.idle(1000);
        }
        // the satellites' signals are drawn as bars
        BarChart chart = diagnostics.findViewById(R.id.chart1);
        assertEquals(5, chart.getData().getDataSets().get(0).getEntryCount());
        assertEquals("5", ((TextView) diagnostics.findViewById(R.id.inViewValueTextView)).getText().toString());
        AppFlow.idle(10100);
        tap(diagnostics, R.id.speaker_mic_test_cont_btn);
        return evaluation(96);
    }

    @Test
    public void theGpsTestPassesWithFourOrMoreSatellitesInUse() {
        assertEquals(TestResult.Evaluation.OK, gps(30f));
    }

    @Test
    public void satellitesTooWeakToUseFailTheGpsTest() {
        assertEquals(TestResult.Evaluation.PROBLEM, gps(3f));
    }

    /** Starts the orientation test on a phone with an orientation sensor and auto-rotation on. */
    private static DiagnosticsFragmentActivity startOrientation() {
        SensorManager sensors = (SensorManager) AppFlow.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Settings.System.putInt(AppFlow.app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        DiagnosticsFragmentActivity diagnostics = open();
        run(97);
        tap(diagnostics, R.id.btn_continue);
        return diagnostics;
    }

    @Test
    public void turningThePhonePassesTheOrientationTest() {
        DiagnosticsFragmentActivity diagnostics = startOrientation();
        AppFlow.idle(1000);
        assertNull(diagnostics.findViewById(R.id.btn_orientation_ok));

        Configuration landscape = new Configuration(diagnostics.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        diagnostics.onConfigurationChanged(landscape);
        AppFlow.idle(200);
        tap(diagnostics, R.id.btn_orientation_ok);

        assertEquals(TestResult.Evaluation.OK, evaluation(97));
    }

    @Test
    public void aScreenThatNeverTurnsFailsTheOrientationTest() {
        DiagnosticsFragmentActivity diagnostics = startOrientation();

        // the configured 15 s pass without a rotation; asked whether the screen turns when the
        // phone does: yes
        AppFlow.idle(16100);
        assertEquals(diagnostics.getString(R.string.ORIENTATION_USER_FEEDBACK_INSTRUCTION),
                ((TextView) diagnostics.findViewById(R.id.reltoptitle)).getText().toString());
        tap(diagnostics, R.id.btn_skip);

        assertEquals(TestResult.Evaluation.PROBLEM, evaluation(97));
    }

    @Test
    public void aPhoneWhoseSensorsNeverMoveWhileItVibratesIsNotPassed() {
        SensorManager sensors = (SensorManager) AppFlow.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        grant(Manifest.permission.RECORD_AUDIO);
        // a quiet room
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                sleep(10);
                return size;
            }
        });
        DiagnosticsFragmentActivity diagnostics = open();

        // five sessions of vibration and stillness, while the accelerometer reports nothing
        run(98);
        Vibrator vibrator = (Vibrator) AppFlow.app().getSystemService(Context.VIBRATOR_SERVICE);
        AppFlow.idle(1000);
        assertTrue(shadowOf(vibrator).isVibrating());
        for (int i = 0; i < 10; i++) {
            AppFlow.idle(500);
        }
        tap(diagnostics, R.id.btn_vibration_sensors_continue);

        // the measurement is taken for a cheat: the user may only retry or skip
        assertEquals(diagnostics.getString(R.string.VIBRATION_SENSORS_CHEATED),
                ((TextView) diagnostics.findViewById(R.id.reltoptitle)).getText().toString());
        assertEquals(diagnostics.getString(R.string.NO_RETRY), ((TextView) diagnostics.findViewById(R.id.btn_skip)).getText().toString());
        assertEquals(NO_RESULT, evaluation(98));
    }

    private static void battery(int plugged) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        AppFlow.app().sendStickyBroadcast(status);
    }

    @Test
    public void theConnectorTestsSeeTheCableAndTheHeadset() {
        battery(0);
        DiagnosticsFragmentActivity diagnostics = open();

        // asked to connect the USB cable; the first try is not seen, the user plugs it in and retries
        run(100);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        // the success notice closes itself
        AppFlow.idle(3300);
        assertEquals(TestResult.Evaluation.OK, evaluation(100));

        // a headset already in the jack passes at once
        ((AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        run(99);
        assertEquals(TestResult.Evaluation.OK, evaluation(99));
    }

    @Test
    public void aHeadsetNeverSeenAfterTwoTriesIsABrokenConnector() {
        open();
        run(99);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        // the notice that the connector is broken
        AppFlow.tapDialogButton(DialogAction.POSITIVE);

        assertEquals(TestResult.Evaluation.PROBLEM, evaluation(99));
    }

    @Test
    public void theMicrophoneTestPlaysTheRecordingBackAndTheUserSaysWhetherItWasHeard() {
        grant(Manifest.permission.RECORD_AUDIO);
        // the user speaks for half a second (44100 bytes of 16 bit mono at 44.1 kHz), then is silent
        AtomicInteger spoken = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, 44100 - spoken.get());
                Arrays.fill(data, offset, offset + n, (byte) 42);
                spoken.addAndGet(n);
                sleep(10);
                return n;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            DiagnosticsFragmentActivity diagnostics = open();
            run(105);
            tap(diagnostics, R.id.btn_continue);

            // the running view shows the microphone while it records
            TextView running = diagnostics.findViewById(R.id.txt_hw_running_test);
            assertEquals(diagnostics.getString(R.string.HW_MIC_INSTRUCTION_1), running.getText().toString());
            assertTrue(((ImageView) diagnostics.findViewById(R.id.img_hw_running_test)).getDrawable() != null);
            AppFlow.waitFor("the recording", () -> spoken.get() == 44100);
            // the 3 s of recording end; a second later the speaker plays what the microphone heard
            AppFlow.idle(3000);
            assertEquals(diagnostics.getString(R.string.HW_MIC_INSTRUCTION_2), running.getText().toString());
            AppFlow.idle(1000);
            byte[] voice = new byte[44100];
            Arrays.fill(voice, (byte) 42);
            assertTrue(Arrays.equals(voice, played.toByteArray()));

            // when the half second of playback is over, asked whether it was heard: yes
            AppFlow.idle(1000);
            assertEquals(diagnostics.getString(R.string.EXTERNAL_SPEAKER_Q),
                    ((TextView) diagnostics.findViewById(R.id.reltoptitle)).getText().toString());
            tap(diagnostics, R.id.btn_continue);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }

        assertEquals(TestResult.Evaluation.OK, evaluation(105));
    }

    /** Whether the microphone is covered and hears nothing. */
    private static volatile boolean sMicrophoneCovered;
    /** Where the loudspeaker test shows the tone it plays. */
    private static volatile TextView sPlaying;

    /**
     * Starts a speaker frequency test at media volume 5. Its microphone hears the tone the test
     * shows it plays ("AUDIO - 1000Hz"), unless it is covered.
     */
    private static DiagnosticsFragmentActivity startSpeaker(int idaId) {
        grant(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        AudioManager audio = (AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        sPlaying = null;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                TextView playing = sPlaying;
                String text = playing == null ? "" : playing.getText().toString();
                int hz = sMicrophoneCovered || !text.matches("AUDIO - \\d+Hz") ? 0 : Integer.parseInt(text.replaceAll("\\D", ""));
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * hz * sample / 44100.0));
                }
                sleep(10);
                return size;
            }
        });
        DiagnosticsFragmentActivity diagnostics = open();
        run(idaId);
        sPlaying = diagnostics.findViewById(R.id.index);
        return diagnostics;
    }

    private static void headset(boolean plugged) {
        ((AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        AppFlow.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        AppFlow.idle(0);
    }

    @Test
    public void pullingTheHeadsetOutStopsTheEarSpeakerTestUntilItIsBackIn() {
        sMicrophoneCovered = false;
        ((AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        DiagnosticsFragmentActivity diagnostics = startSpeaker(102);
        // asked to put the headset on
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        AppFlow.waitFor("the first tone", () -> sPlaying.getText().toString().startsWith("AUDIO"));

        // the first plug broadcast only tells the state the test started with; then it is pulled out
        headset(true);
        headset(false);
        assertEquals(diagnostics.getString(R.string.HEADSET_PLUGGED_INSTRUCTIONS_MESSAGE),
                ((TextView) diagnostics.findViewById(R.id.reltoptitle)).getText().toString());
        assertEquals(NO_RESULT, evaluation(102));

        // back in, the retry hears the tones in the left ear
        ((AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        sleep(300);
        tap(diagnostics, R.id.btn_skip);
        sPlaying = diagnostics.findViewById(R.id.index);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        AppFlow.waitFor("all five tones heard", () -> evaluation(102) != NO_RESULT);

        assertEquals(TestResult.Evaluation.OK, evaluation(102));
    }

    @Test
    public void theLoudspeakerTestHearsEachOfItsFiveTones() {
        sMicrophoneCovered = false;
        startSpeaker(104);

        AppFlow.waitFor("all five tones heard", () -> evaluation(104) != NO_RESULT);

        assertEquals(TestResult.Evaluation.OK, evaluation(104));
    }

    @Test
    public void aToneNotHeardInTimeStopsTheLoudspeakerTestUntilARetryHearsThem() {
        sMicrophoneCovered = true;
        DiagnosticsFragmentActivity diagnostics = startSpeaker(104);
        AudioManager audio = (AudioManager) AppFlow.app().getSystemService(Context.AUDIO_SERVICE);

        AppFlow.waitFor("the first tone", () -> sPlaying.getText().toString().startsWith("AUDIO"));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the tone's 800 ms pass without its frequency in the microphone's signal: the other tones
        // are left out and the user may retry
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900));
        assertEquals(diagnostics.getString(R.string.SPEAKER_TEST_PROBLEM_MESSAGE),
                ((TextView) diagnostics.findViewById(R.id.reltoptitle)).getText().toString());
        assertEquals(diagnostics.getString(R.string.NO_RETRY), ((TextView) diagnostics.findViewById(R.id.btn_skip)).getText().toString());
        assertEquals(NO_RESULT, evaluation(104));
        // the stopped test gives the media stream back its volume
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        sMicrophoneCovered = false;
        sleep(300);
        tap(diagnostics, R.id.btn_skip);
        sPlaying = diagnostics.findViewById(R.id.index);
        AppFlow.waitFor("all five tones heard", () -> evaluation(104) != NO_RESULT);

        assertEquals(TestResult.Evaluation.OK, evaluation(104));
    }
}
