package de.melverel.diagnostics.tests.battery;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Fails when any of bluetooth, wifi, gps or network location is enabled and lists the active ones.
 */
public class BatteryActiveConnectionTestProcedure extends TestProcedure
{
	private static final long serialVersionUID = 656510000678320352L;

	@Override
	public void abort()
	{

	}

	@Override
	protected void initializeTransientFields()
	{

	}

	@Override
	public void initialize(Attributes attributes)
	{

	}

	@Override
	protected void onNestedXMLElementStarted(String name, Attributes attributes)
	{

	}

	@Override
	protected void onNestedXMLElementEnded(String name)
	{

	}

	@Override
	protected void verify() throws ConfigurationException
	{

	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}

	@Override
	public void run()
	{
		String message = "";
		// Counts the listed services. When the test passes it stays 0, even if NFC is on. When it
		// fails NFC adds to it, so wifi plus NFC gives 2.
		int data = 0;

		boolean bluetooth = BatteryUtils.isBlueToothEnabled();
		boolean wifi = BatteryUtils.isWiFiEnabled();
		boolean gps = BatteryUtils.isGPSEnabled();
		boolean netlocation = BatteryUtils.isNetlocationEnabled();
		boolean nfc = NetworkUtils.isNFCEnabled(Diagnostics.get().ctx);

		// If bluetooth, wifi, gps and netlocation returns false, the test succeeded
		if (bluetooth == false && wifi == false && gps == false && netlocation == false)
		{
			message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE);
		}
		else
		{
			// At least one of the services is enabled, the test failed
			// Show active services
			// Only bluetooth, wifi, gps and netlocation decide the result

			if (bluetooth == true)
			{
				message += Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH);
				data++;
			}

			if (wifi == true)
			{
				// A separator is added only after an earlier entry, so the list never starts with
				// a comma.
				if (message.length() != 0)
				{
					message += ", " + Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI);
				}
				else
				{
					message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI);
				}
				data++;
			}

			if (gps == true)
			{
				if (message.length() != 0)
				{
					message += ", " + Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS);
				}
				else
				{
					message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS);
				}
				data++;
			}

			if (netlocation == true)
			{
				if (message.length() != 0)
				{
					message += ", " + Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION);
				}
				else
				{
					message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION);
				}
				data++;
			}

			if (nfc == true)
			{
				if (message.length() != 0)
				{
					message += ", " + Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC);
				}
				else
				{
					message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC);
				}
				data++;
			}

			// Nfc is listed but not considered for the result
			message = Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_NOK_MESSAGE).replace("$MESSAGE", message);
		}

		// The comment is either the OK text or the NOK text with $MESSAGE replaced by the joined
		// list.
		TestResult result = new TestResult();
		result.comment = message;
		result.data = (double) data;

		// With the GUI flag the result goes through processTestGUI; otherwise it is handed
		// straight to the test.
		if (Diagnostics.bShowGUIInTests == true)
		{
			processTestGUI(result);
		}
		else
		{
			test.onCompleted(result);
		}
	}
}
