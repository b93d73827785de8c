/*
 * Reports the average CPU usage since the last reboot as one result, taken from a single CPU usage
 * snapshot made when the test runs. run declines the test at API level 26 or above; otherwise it
 * takes the snapshot. reportUsageAtStartAsResult then turns the snapshot's total and idle times
 * into a percentage. That result goes to processTestGUI when Diagnostics.bShowGUIInTests is set,
 * and straight to test.onCompleted otherwise.
 */
package de.melverel.diagnostics.tests.performance;

import android.os.Build;
import android.os.CountDownTimer;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.CPUUsage;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.Locale;

import org.xml.sax.Attributes;

public class CPULoadTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 7557276015648885029L;
	/**
	 * Transient fields are left out of serialization and stay null after deserialization, because
	 * initializeTransientFields does nothing.
	 */
	private transient CPUUsage cpuUsageAtTestStart;
	private long nMeasurementIntervalMsec;
	private transient CountDownTimer cpuLoadProgressBarTimer;

    @Override
    protected boolean isConfigurationObligatory() {
        //if showing GUI it must be configured
        return Diagnostics.bShowGUIInTests;
    }

	@Override
	protected void onNestedXMLElementStarted(String tag, Attributes atts) {
		//not needed, as element is not nested
	}

	@Override
	protected void onNestedXMLElementEnded(String tag) {
		//not needed, as element is not nested
	}

	@Override
	public void initialize(Attributes atts) {
        //only needed if displaying GUI, required value
        if (Diagnostics.bShowGUIInTests) {
            String measurementIntervalMsToString = XMLUtils.getAttribute(atts, "measurement_interval_msec", "CPULoad");
            // Long.valueOf throws NumberFormatException if the attribute text is not a whole
            // number.
            nMeasurementIntervalMsec = Long.valueOf(measurementIntervalMsToString);
        }
	}

	@Override
	protected void verify() throws ConfigurationException {
        //only needed if displaying GUI, required value
        if (nMeasurementIntervalMsec <= 0 && Diagnostics.bShowGUIInTests) {
			throw new ConfigurationException("measurement_interval_msec must be > 0!");
		}
	}
	
	@Override
	protected void initializeTransientFields() {
	}
	
	public void run() {
		try {
			// The check runs before any snapshot is taken and returns without calling onCompleted,
			// so an impossible result is the only outcome on these API levels.
			if (Build.VERSION.SDK_INT >= 26) {
				test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.TEST_IMPOSSIBLE_RESTIRICTED_MESSAGE));
				return;
			}

			cpuUsageAtTestStart = OSUtils.getCPUUsage();
			Logger.dbg("CPULoad", "CPU usage at test start: total=" + cpuUsageAtTestStart.nTotalMsec + ", idle=" + cpuUsageAtTestStart.nIdleMsec);
            reportUsageAtStartAsResult();
		} catch (Exception e) {
			test.onException(e);
		}
	}
	
	@Override
	public void abort() {
		cleanUp();
	}
	
	public void cleanUp() {
		// The reference is nulled after cancel, so repeated cleanUp or abort calls do nothing.
		if (cpuLoadProgressBarTimer != null) {
			cpuLoadProgressBarTimer.cancel();
			cpuLoadProgressBarTimer = null;
		}
	}

    private void skipTest() {
        cleanUp();
        test.onSkipped();
    }

	private void reportUsageAtStartAsResult() throws Exception {
		TestResult result;
		// report usage at test start as average usage since last reboot
		long totalTime = cpuUsageAtTestStart.nTotalMsec;
        // idleTime is a double, so the division on the next line is done in floating point and
        // does not truncate: total 10000 and idle 3000 give (1 - 0.3) * 100 = 70.0.
        double idleTime = cpuUsageAtTestStart.nIdleMsec;
        double avgUsage = (1 - idleTime/totalTime) * 100;
        // Locale.US forces a '.' decimal separator, so Double.valueOf below can parse the text; a
        // comma-decimal locale would produce "70,0", which it rejects.
        String avgUsageStr = String.format(Locale.US, "%.1f", avgUsage);
        
        Logger.dbg("CPULoad", "Average CPU usage since last reboot: " + avgUsageStr + "%");
        result = new TestResult();
        // data holds the value rounded to one decimal, the same figure shown in the comment text.
        result.data = Double.valueOf(avgUsageStr);
        result.comment = Diagnostics.get().ctx.getString(R.string.CPU_USAGE_SINCE_REBOOT) + avgUsageStr + "%";
        if (Diagnostics.bShowGUIInTests) {
            processTestGUI(result);
        } else {
            test.onCompleted(result);
        }
	}

}
