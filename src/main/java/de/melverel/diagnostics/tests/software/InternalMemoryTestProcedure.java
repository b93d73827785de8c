/*
 * Reports how much internal storage is free as a percentage of the total, and needs no
 * configuration. run reads both byte counts from MemoryUtils and derives the percentage. It fills
 * a TestResult with that value and a text comment. It then either shows the result through
 * processTestGUI or, when Diagnostics.bShowGUIInTests is false, hands it to test.onCompleted.
 */
package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.os.MemoryUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class InternalMemoryTestProcedure extends TestProcedure {

	/** version of object */
	private static final long serialVersionUID = 471036054167922210L;

	@Override
	public void abort() {
		// abort immediately
	}

	public void initialize(Attributes attributes) {
		// nothing to do here
	}

	@Override
	protected void initializeTransientFields() {
		// not used in this test procedure	
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	protected void onNestedXMLElementEnded(String elementName) {
		// needs no configuration
	}

	@Override
	protected void onNestedXMLElementStarted(String elementName,
			Attributes elementAttrs) {
		// needs no configuration
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	/*
	 * Step 1: Reads current internal memory
	 * Step 2: sets diagnostic result
	 * Step 3: complete test
	 */
	public void run() {
		long allInternalmemoryBytes = MemoryUtils.getTotalInternalMemoryBytes();
		long freeInternalmemoryBytes = MemoryUtils.getAvailableInternalMemoryBytes();
		
		// Casting both values to double avoids integer division. For example, 2,000,000,000 free
		// of 8,000,000,000 total gives 25.0.
		double fFree = (double) freeInternalmemoryBytes/ (double) allInternalmemoryBytes * 100.0f;
		String sPercFree = Formatting.doubleToString(fFree, 1);
		
		TestResult result = new TestResult();
		result.data = fFree;
		// maxData holds the used share, so the example above stores 75.0.
		result.maxData = 100 - fFree;

		// The same formatted percentage string feeds both the comment and the readable result, so
		// the two always show the same number.
		result.comment = getResultComment(freeInternalmemoryBytes, allInternalmemoryBytes, sPercFree); 
		result.readableResult = Diagnostics.get().ctx.getString(R.string.PERCENT_FREE).replace("$VALUE", sPercFree);

		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}

	private String getResultComment(long freeInternalmemoryBytes, long allInternalmemoryBytes, String sPercFree) {
		StringBuilder resultComment = new StringBuilder();

		String sAllRAM = Formatting.printBytesReadably(allInternalmemoryBytes, Diagnostics.get().ctx);
		String sFreeRAM = Formatting.printBytesReadably(freeInternalmemoryBytes, Diagnostics.get().ctx);

		// The comment is a percentage line, then a colon and line break, then a free-of-total
		// line. Formatting.printBytesReadably renders both byte counts, and plain string replace
		// fills the placeholders.
		resultComment.append(Diagnostics.get().ctx.getString(R.string.INTERNAL_MEMORY_PERCENT_FREE).replace("$VALUE", sPercFree));
		resultComment.append(":\n ");
		resultComment.append(Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL)
				.replace("$VALUE_FREE", sFreeRAM)
				.replace("$VALUE_TOTAL", sAllRAM));

		return resultComment.toString();
	}
}
