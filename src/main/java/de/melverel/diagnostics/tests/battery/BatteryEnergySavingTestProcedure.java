/*
 * Reports whether the system battery saver is on by reading PowerManager.isPowerSaveMode. The flag
 * becomes the result data, with a matching localized on or off text as the comment. The result
 * goes to processTestGUI when Diagnostics.bShowGUIInTests is set, otherwise straight to
 * test.onCompleted.
 */
package de.melverel.diagnostics.tests.battery;

import android.content.Context;
import android.os.PowerManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryEnergySavingTestProcedure extends TestProcedure{
	
	private static final long serialVersionUID = -7021969044894011506L;

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	public void run() {
        PowerManager powerManager =
                (PowerManager) Diagnostics.get().ctx
                .getSystemService(Context.POWER_SERVICE);
		// True means power save mode is active; that value, not a pass or fail verdict, is stored
		// as the data.
		boolean bCurrentEngeryMode = powerManager.isPowerSaveMode();
		TestResult testResult = new TestResult();
		String sResultMessageReadable = Diagnostics.get().ctx.getString(bCurrentEngeryMode ? R.string.BATTERY_SAVER_ON : R.string.BATTERY_SAVER_OFF);
		testResult.data =bCurrentEngeryMode;
		testResult.comment = sResultMessageReadable;
		// The same result is delivered in both cases; the flag only decides whether a screen is
		// shown first.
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
