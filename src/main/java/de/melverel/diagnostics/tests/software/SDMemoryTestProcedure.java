/*
 * Measures free external storage as a percentage and reports it as a test result. run() asks
 * MemoryUtils whether external storage is available and, if so, reads the total and available byte
 * counts. It formats the free percentage and builds both a detailed comment through
 * getResultComment and a short readable string. When storage is missing or nothing is free, the
 * result falls back to the localized no-SD error with no data value. The result then goes to the
 * GUI or straight to test.onCompleted, as in the other procedures.
 */
package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.MemoryUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class SDMemoryTestProcedure extends TestProcedure
{
	@Override
	protected void initializeTransientFields()
	{

	}

	@Override
	public void run()
	{
		// These defaults stay in place when external storage is not available.
		String res = "0% free", readabois = "0% free";
		double freeValue = 0;
		long totalMemoryBytes = 0, availableBytes = 0;
		if (MemoryUtils.isExternalStorageAvailable())
		{
			// When the total reads as exactly 1, free is set to 100 instead of being queried.
			long	totalTotal = MemoryUtils.getTotalSDCardBytes(),
					free = (totalTotal == 1) ?
							100 :
				    		MemoryUtils.getAvailableExternalMemoryBytes();

			// The result is the free share in percent, e.g. 2,000,000,000 free of 8,000,000,000
			// total gives 25.0; a zero total makes 0/0 evaluate to NaN.
			double percent = (double) free / totalTotal * 100.0;
			totalMemoryBytes = totalTotal;
			availableBytes = free;
			String fresult = Formatting.doubleToString(percent, 1);
			// a hack to avoid the NaN resulting from division by 0
			if (fresult.equals("NaN"))
				fresult = "0 ";
			Logger.dbg("### total memory "+totalMemoryBytes+" available: "+availableBytes+" percent value: "+fresult);
			// availableBytes is passed as the freeBytes parameter, so a zero value makes the
			// comment the no-SD error.
			res = getResultComment(availableBytes, totalMemoryBytes, fresult);
			readabois = Diagnostics.get().ctx.getString(R.string.PERCENT_FREE).replace(
				"$VALUE", fresult);
			freeValue = percent;
		}
		
		TestResult result = new TestResult();
		// A non-positive percentage leaves data null; otherwise maxData holds the used share, e.g.
		// 25.0 free gives 75.0.
		result.data = freeValue > 0 ? Double.valueOf(freeValue) : null;
		if (freeValue > 0)
			result.maxData = 100.0 - freeValue;
		result.comment = res;
		// availableBytes is still 0 when storage is unavailable, so that case also shows the no-SD
		// error.
		result.readableResult = availableBytes == 0 ?
				Diagnostics.get().ctx.getString(R.string.ERROR_NO_SD) : readabois;
		
		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}
	/**
	 * Prepares the comment for this test showing the absolute values of total and free SD card memory
	 * along with percent calculated for them
	 */
	private String getResultComment(long freeBytes, long totalBytes,
			String result) {
		// All strings are built before the zero check. The comment line replaces $VALUE with the
		// formatted percent, and the details line fills in the free and total sizes.
		String
		readableTotal = Formatting.printBytesReadably(totalBytes, Diagnostics.get().ctx),
		readableFree = Formatting.printBytesReadably(freeBytes, Diagnostics.get().ctx),
		comment = Diagnostics.get().ctx.getString(R.string.SD_MEMORY_PERCENT_FREE).replace("$VALUE", result)+":\n",
		details = Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL).
				replace("$VALUE_FREE", readableFree).
				replace("$VALUE_TOTAL", readableTotal);

		if (freeBytes == 0)
			return Diagnostics.get().ctx.getString(R.string.ERROR_NO_SD);

		// The result reads as the percent line, a newline, a space, then the free-of-total
		// details.
		return comment+" "+details;
	}

	@Override
	public void abort()
	{

	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		// This procedure declares its configuration obligatory, although initialize and verify
		// read nothing.
		return true;
	}

	@Override
	public void initialize(Attributes atts)
	{

	}

	@Override
	protected void verify() throws ConfigurationException
	{

	}

	@Override
	protected void onNestedXMLElementStarted(String elementName, Attributes atts)
	{

	}

	@Override
	protected void onNestedXMLElementEnded(String elementName)
	{

	}

	private static final long serialVersionUID = -7798810567214510803L;
}
