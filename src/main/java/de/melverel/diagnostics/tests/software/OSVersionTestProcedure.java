/*
 * Judges whether the installed OS build is recent enough by comparing the age of
 * android.os.Build.TIME with a maximum age given in days in the configuration. A build that is too
 * old yields a false result with its age in days. A recent build yields a true result with the
 * release version. The configuration must also list at least one model and version pair, which
 * verify enforces.
 */
package de.melverel.diagnostics.tests.software;

import android.os.Build;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.TreeMap;

import org.xml.sax.Attributes;

public class OSVersionTestProcedure extends TestProcedure {
	
	
	/** Version of the object from which it is de/serialized */
	private static final long serialVersionUID = 3191159246587363671L;


	/** amount of time in msec in which at least one vendor
	 * must have made an update. Default value is 150 days. 
	 */
	private long nMaxOSAgeMsec = 12960000000L;
	
	/** message IDs used in onAnswerFromListener()  */
	private static final long MSG_ID_OS_OLD_INFO = 15445;

	
	/** store pairs <model, os_version> */
	final private TreeMap<String, String> latestOSVersionForModels
								= new TreeMap<String, String>();

	/** main result */
	private TestResult result = null;	
	
	@Override
	public void abort() {
		// do nothing
	}
	
	@Override
	public void initialize(Attributes attributes) {
		String temp = XMLUtils.getAttribute(attributes, "max_os_age_days", "TestOSVersion");
		
		// Long.valueOf makes the product a long, so the millisecond total does not overflow int;
		// 90 days gives 7,776,000,000. A non-numeric attribute makes Long.valueOf throw
		// NumberFormatException.
		long msDays = Long.valueOf(temp) * 24 * 3600 * 1000;
		nMaxOSAgeMsec = msDays;
	}

	@Override
	protected void initializeTransientFields() {
		// nothing transient in this test procedure
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void onNestedXMLElementEnded(String tag) {
		// do nothing
	}

	@Override
	public void onNestedXMLElementStarted(String tag, Attributes attributes) {
		if (tag.equals("latest_version")) {
			
			String model = XMLUtils.getAttribute(attributes, "model", "TestOSVersion");
			
			String version = XMLUtils.getAttribute(attributes, "version", "TestOSVersion");
			latestOSVersionForModels.put(model, version);
		}
	}

	@Override
	public void verify() throws ConfigurationException {
		if (latestOSVersionForModels.size() == 0) 
			throw new ConfigurationException("Specify at least one model-OSversion pair " +
					"in TestOSVersion! e.g. <latest_version model=\"Milestone\" version=\"2.1-update1\" />");
	}

	@Override
	public void run() {
		// Build.TIME is the build timestamp in milliseconds. An age exactly equal to the limit
		// still counts as up to date.
		boolean bUpToDate = (System.currentTimeMillis() - android.os.Build.TIME) <= nMaxOSAgeMsec;
		
		if (! bUpToDate)
			reportBuildTooOld();
		else
			reportSuccess();
	}

	@Override
	public void onAnswerFromListener(long lMessageID, boolean bValue) {
		// Only the answer tied to MSG_ID_OS_OLD_INFO completes the test, using the result stored
		// by reportBuildTooOld. That is why that path keeps its result in the field, while
		// reportSuccess uses a local variable.
		if (lMessageID == MSG_ID_OS_OLD_INFO)
			test.onCompleted(result);
	}
	
	private void reportBuildTooOld() {
		 
		// Integer division truncates, so an age of 200.9 days is shown as 200.
		String daysSinceUpdate = "" + (System.currentTimeMillis() - android.os.Build.TIME) / 1000 / 3600 / 24;
		
		result = new TestResult();
		result.data = false;
		
		result.comment = Diagnostics.get().ctx.getString(R.string.OS_VERSION_TOO_OLD)
				.replace("$DAYS_SINCE_UPDATE", daysSinceUpdate);
		
		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}
	
	private void reportSuccess() {
		TestResult result = new TestResult();
		result.data = true;
		result.comment = Diagnostics.get().ctx.getString(R.string.OS_VERSION_INSTALLED)
						.replace("$OSVERSION", android.os.Build.VERSION.RELEASE);

		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}
}
