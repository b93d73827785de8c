/*
 * Runs a root check once and reports it as a yes/no test result. run() stores the Boolean from
 * OSUtils.isDeviceRooted() as the result data and a localized YES or NO string as the comment. It
 * then either hands the result to the test GUI or completes the test directly, depending on the
 * global Diagnostics.bShowGUIInTests flag. The XML configuration hooks accept nothing, and
 * configuration is optional.
 */
package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class RootedDeviceTestProcedure extends TestProcedure {
	
	@Override
	protected void initializeTransientFields() {
		
	}

	@Override
	public void run() {
		TestResult result = new TestResult();
		result.data = OSUtils.isDeviceRooted();
		// Boolean.TRUE.equals keeps this null-tolerant: any value other than TRUE, including null,
		// is shown as NO.
		result.comment = Boolean.TRUE.equals(result.data) ?
			Diagnostics.get().ctx.getString(R.string.YES) :
			Diagnostics.get().ctx.getString(R.string.NO);
		// Exactly one of these two paths delivers the result, so the test completes once.
		if (Diagnostics.bShowGUIInTests) {
			processTestGUI(result);
		} else {
			test.onCompleted(result);
		}
	}
	@Override
	public void abort() {
		
	}

	@Override
	protected boolean isConfigurationObligatory() {
		// Configuration is optional, so the procedure can run without any XML attributes.
		return false;
	}


	@Override
	public void initialize(Attributes atts) {
		
	}

	@Override
	protected void verify() throws ConfigurationException {
		
	}

	@Override
	protected void onNestedXMLElementStarted(String elementName,
			Attributes atts) {
	
	}

	@Override
	protected void onNestedXMLElementEnded(String elementName) {
		
	}

	private static final long serialVersionUID = 168645708763331286L;

}
