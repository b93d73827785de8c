/*
 * Reports the share of RAM that is currently available, and needs no configuration. run stores the
 * available and total byte counts from MemoryUtils in fields and computes the free percentage. It
 * builds a TestResult with a text comment, then either shows it through processTestGUI or passes
 * it to test.onCompleted.
 */
package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.os.MemoryUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.text.DecimalFormat;

import org.xml.sax.Attributes;

public class RAMLoadTestProcedure extends TestProcedure {
	
	/** version of object */
	private static final long serialVersionUID = 785125942836660723L;
	
	/** RAM Amount */
	private long nAvailableRAM, nTotalRAM;

	@Override
	public void abort() {
	}

	public void initialize(Attributes attributes) {
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	protected void onNestedXMLElementEnded(String elementName) {
		// no configuration needed
	}

	@Override
	protected void onNestedXMLElementStarted(String elementName,
			Attributes elementAttrs) {
		// no configuration needed
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	/*
	 * Step 1: Reads current RAM
	 * Step 2: sets diagnostic result
	 * Step 3: complete test
	 */
	public void run() {
		
		try {
			nAvailableRAM = MemoryUtils.getAvailableRAMBytes();
			nTotalRAM = MemoryUtils.getTotalRAMBytes();
		} catch (Exception e) {
			// On any exception both values fall to zero, so the division below becomes 0f/0f,
			// which yields NaN.
			nAvailableRAM = 0L;
			nTotalRAM = 0L;
		}
		
		// The expression reduces to available over total times 100, the free percentage, in float
		// precision. For example, 3 GB available of 4 GB gives 1 - 1/4 = 0.75, so 75.0.
		final double fRAMLoad = (1 - (float)(nTotalRAM - nAvailableRAM)/(float)nTotalRAM) * 100f;
		
		TestResult result = new TestResult();
		result.data = fRAMLoad;
		// maxData carries the remaining used share, 25.0 in the example above.
		result.maxData = 100 - fRAMLoad;
		
		// The pattern #.# keeps at most one decimal and drops a trailing zero, so 75.0 prints as
		// 75.
		DecimalFormat df = new DecimalFormat("#.#");
		String sPercentFree = df.format(fRAMLoad);
		
		result.comment = getResultComment(nAvailableRAM, nTotalRAM, sPercentFree); 
		
		result.readableResult = Diagnostics.get().ctx.getString(R.string.PERCENT_FREE).replace("$VALUE", sPercentFree);

		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}

	private String getResultComment(long nAvailableRAM, long nTotalRAM, String sPercentFree) {
		StringBuilder resultComment = new StringBuilder();
		
		String sAllRAM = Formatting.printBytesReadably(nTotalRAM, Diagnostics.get().ctx);
		String sFreeRAM = Formatting.printBytesReadably(nAvailableRAM, Diagnostics.get().ctx);
		
		// The comment is a percentage line, then a colon and line break, then a free-of-total line
		// whose byte counts are rendered by Formatting.printBytesReadably.
		resultComment.append(Diagnostics.get().ctx.getString(R.string.RAMLOAD_PERCENT_FREE).replace("$VALUE", sPercentFree));
		resultComment.append(":\n ");
		resultComment.append(Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL)
				.replace("$VALUE_FREE", sFreeRAM)
				.replace("$VALUE_TOTAL", sAllRAM));
		
		return resultComment.toString();
	}
}
