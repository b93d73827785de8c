/*
 * Reads the system screen-off timeout and turns it into a readable comment, while the raw value is
 * kept as the numeric result data. The value, in milliseconds, falls into five cases: not
 * positive, under one minute, exactly one minute, more than 30 whole minutes, or anything else,
 * which is shown in whole minutes. Any failure while reading or formatting ends the test as
 * impossible.
 */
package de.melverel.diagnostics.tests.battery;

import android.provider.Settings;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryScreenTimeoutTestProcedure extends TestProcedure {

    private static final long serialVersionUID = 1774650673813760062L;

    @Override
    protected void verify() throws ConfigurationException {

    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    public void run() {
        String value = "";
        // Stays 0 only if reading the setting fails, and in that case the method returns before it
        // is used.
        int timeout = 0;
        try {
            timeout = Settings.System.getInt(Diagnostics.get().ctx.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);

            if (timeout < 60000) {
                // Zero or a negative value gets the "never" comment, the same as the longer than
                // 30 minutes case below.
                if (timeout <= 0) {
                    value = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT_NEVER);
                } else {
                    // Shown in whole seconds by integer division, for example 30000 gives "30" and
                    // 15500 gives "15".
                    value = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_SECONDS_COMMENT).replace("$TIMEOUT",Integer.toString(timeout / 1000));
                }
            } else if (timeout == 60000) {
                value = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT).replace("$TIMEOUT",Integer.toString(timeout / 60000));
            } else if (timeout / 60000 > 30) {
                value = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT_NEVER);
            } else {
                value = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTES_COMMENT).replace("$TIMEOUT",Integer.toString(timeout / 60000));
            }
        } catch (Exception e) {
            Logger.dbg("Error",e.getMessage());
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.BATTERY_AUTO_BRIGHTNESS_NOT_SUPPORTED_POS));
            return;
        }
        final TestResult testResult = new TestResult();
        // Data holds the raw millisecond value, for example 120000 for a two-minute timeout, not
        // the rounded minutes shown in the comment.
        testResult.data = Double.valueOf(timeout);
        testResult.comment = value;
        if (Diagnostics.bShowGUIInTests) {
            processTestGUI(testResult);
        } else {
            test.onCompleted(testResult);
        }
    }


    @Override
    public void abort() {


    }

    @Override
    public void initialize(Attributes attributes) {

    }

    @Override
    protected void onNestedXMLElementStarted(String localName,
                                             Attributes attributes) {

    }

    @Override
    protected void onNestedXMLElementEnded(String localName) {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }
}
