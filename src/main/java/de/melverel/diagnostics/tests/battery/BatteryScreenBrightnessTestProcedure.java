/*
 * Reports whether automatic screen brightness is on. Devices without a light sensor are reported
 * as not supporting it, with data false, and the system setting is read only when such a sensor
 * exists. A missing brightness-mode setting ends the test as impossible and delivers no result.
 */
package de.melverel.diagnostics.tests.battery;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryScreenBrightnessTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -7721969044894311506L;

    @Override
    protected void verify() throws ConfigurationException { }

    @Override
    protected void initializeTransientFields() { }

    @Override
    public void run() {
        // Stays false in the no-sensor case, so such a device reports as not using automatic
        // brightness.
        boolean bIsAutoBrightness = false;
        String sDescriptation = "";

        final SensorManager sensorManager =
                (SensorManager) Diagnostics.get().ctx.getSystemService(
                        Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no light sensor.
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        TestResult testResult = new TestResult();
        if (lightSensor == null) {
            sDescriptation =
                    Diagnostics.get().ctx.getString(R.string.BATTERY_AUTO_BRIGHTNESS_NOT_SUPPORTED);
        } else {

            try {
                final int nBrishtnessSettings = Settings.System.getInt(
                        Diagnostics.get().ctx.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
                // Only SCREEN_BRIGHTNESS_MODE_AUTOMATIC counts as on; the manual mode or any other
                // value counts as off.
                final boolean bBrightnessOn =
                        (nBrishtnessSettings == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                if (bBrightnessOn) {
                    bIsAutoBrightness = true;

                }
                sDescriptation = Diagnostics.get().ctx.getString(bBrightnessOn ? R.string.BATTERY_SCREEN_BRIGHTNESS_ON : R.string.BATTERY_SCREEN_BRIGHTNESS_OFF);

            } catch (Settings.SettingNotFoundException e) {
                // The early return is needed so onCompleted or processTestGUI is not called after
                // the result has already been marked impossible.
                test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.ERROR));
                return;
            }
        }
        testResult.data =bIsAutoBrightness;
        testResult.comment = sDescriptation;
        if (Diagnostics.bShowGUIInTests) {
            processTestGUI(testResult);
        } else {
            test.onCompleted(testResult);
        }
    }

    @Override
    public void abort() { }

    @Override
    public void initialize(Attributes attributes) { }

    @Override
    protected void onNestedXMLElementStarted(String localName,
            Attributes attributes) { }

    @Override
    protected void onNestedXMLElementEnded(String localName) { }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }
}
