package de.meldalio.android.smartphonehilfe.tests.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.TestResult;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewConfiguration;

/**
 * The verdicts of the interactive hardware tests when the user's answer does not come: a key that
 * is never pressed or only wrong keys, a wipe that leaves part of the screen covered, a sensor that
 * never reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareVerdictsTest {

    @Before
    public void setUp() {
        // a phone without menu and back keys: the buttons tile starts with the volume up key
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
    }

    @After
    public void tearDown() {
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        AppFlow.reset();
    }

    @Test
    public void aKeyNeverPressedIsBrokenAndFiveWrongKeysSkipTheTest() {
        DiagnosticsFragmentActivity diagnostics = HardwareGroupTest.openHardwareTiles();
        HardwareGroupTest.runTile(diagnostics, R.id.lin_sec_apps);

        // the volume up test waits 10 s, then asks; the user confirms the key does not work
        AppFlow.idle(10000);
        diagnostics.findViewById(R.id.btn_skip).performClick();
        HardwareGroupTest.next(diagnostics);
        // the volume down test gets five other keys
        for (int i = 0; i < 5; i++) {
            diagnostics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            AppFlow.idle(100);
        }
        AppFlow.idle(1000);

        Map<String, Integer> evaluations = HardwareGroupTest.evaluations();
        assertEquals(TestResult.Evaluation.PROBLEM, (int) evaluations.get("TestHardwareButtonVolumeUp"));
        assertEquals(TestResult.Evaluation.SKIPPED, (int) evaluations.get("TestHardwareButtonVolumeDown"));
    }

    @Test
    public void aWipeThatMissesACornerIsBrokenAndASilentSensorCannotBeTested() {
        SensorManager sensors = (SensorManager) AppFlow.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setName("Proximity sensor");
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(proximity);
        DiagnosticsFragmentActivity diagnostics = HardwareGroupTest.openHardwareTiles();
        HardwareGroupTest.runTile(diagnostics, R.id.lin_sec_comm);

        diagnostics.findViewById(R.id.btn_continue).performClick();
        HardwareGroupTest.wipe(diagnostics, true);
        // the time runs out; asked whether part of the screen stayed covered: yes
        AppFlow.idle(31000);
        diagnostics.findViewById(R.id.btn_skip).performClick();
        HardwareGroupTest.next(diagnostics);
        HardwareGroupTest.next(diagnostics);
        // the proximity sensor never reports within its 5 s
        AppFlow.idle(6000);

        Map<String, Integer> evaluations = HardwareGroupTest.evaluations();
        assertEquals(TestResult.Evaluation.PROBLEM, (int) evaluations.get("TestWipeDisplay"));
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, (int) evaluations.get("TestProximitySensor"));
    }
}
