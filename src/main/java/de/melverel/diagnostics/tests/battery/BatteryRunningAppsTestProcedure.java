/*
 * Counts the currently running apps through BatteryUtils and reports the count, their names and a
 * readable summary. Configuration may list white_list_app elements, whose package names are
 * collected in lower case. run refreshes the shared running-apps list before reading its size, so
 * the count and the names come from the same update.
 */
package de.melverel.diagnostics.tests.battery;

import android.os.Build;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class BatteryRunningAppsTestProcedure extends TestProcedure {

	private static final long serialVersionUID = 7341471279182544759L;

	/**
	 * Whitelisted package names.
	 * XML example section: {@code <white_list_app package_name="com.android.process.volumetric"/>}.
	 */
	public final ArrayList<String> whitelistedPackageNames = new ArrayList<String>();

	@Override
	protected void initializeTransientFields()
	{

	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}

	
	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes attributes) {
		if (localName.equals("white_list_app")) {
			String sAppPackage = XMLUtils.getAttribute(attributes, "package_name", "TestRunningApps");
			// toLowerCase throws if the attribute came back null.
			whitelistedPackageNames.add(sAppPackage.toLowerCase());
		} else {
			Logger.warn("RunningAppsTestProcedure", "unknown nested tag: "+localName);
		}
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {

	}

	@Override
	protected void verify() throws ConfigurationException {

	}

	@Override
	public void run() {
		// runningApps is a shared static list, so it is refreshed here before both the size and
		// the names are read from it.
		BatteryUtils.updateRunningAppsList();
		final String sAppsCount = Integer.toString(BatteryUtils.runningApps.size());

		String sRunningApps = BatteryUtils.getRunningAppsNames(true);
		String sComment = Diagnostics.get().ctx.getString(R.string.TEST_BATTERY_RUNNINGAPPS_COMMENT);
		final TestResult testResult = new TestResult();
		// For example, 5 running apps gives "5 " followed by the localized comment string.
		String sReadableRessult = sAppsCount + " " + sComment;
		// On Android N (API 24) and later the readable result is replaced by the restricted
		// message, while the count and names are still stored in data and comment.
		testResult.readableResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?Diagnostics.get().ctx.getString(R.string.TEST_IMPOSSIBLE_RESTIRICTED_MESSAGE) :sReadableRessult;
		testResult.comment = sRunningApps;
		testResult.data = Double.valueOf(sAppsCount);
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



}
