package de.melverel.diagnostics.tests.battery;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Reports the battery charge level in percent, with a note when charging.
 */
public class BatteryCapacityTestProcedure extends TestProcedure
{
    private static final long serialVersionUID = -8546120965458845278L;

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
        // The values are refreshed first so the getters below reflect the current state.
        TestResult result = new TestResult();

        // Update values
        BatteryUtils.processforFetchingBatteryValues ( Diagnostics.get().ctx );

        // Get battery charger level
        int batteryChargelevel = BatteryUtils.getBatteryChargelevel();

        // Is charging
        boolean isCharging = BatteryUtils.isMobileCharging();

        // maxData is what is left up to full: level 80 gives 20, and a full battery gives 0.
        result.data = (double) batteryChargelevel;

        // battery left is 100 - batteryChargelevel -->  100 - batteryChargeLevel = 0 is correct
        result.maxData = 100.0 - batteryChargelevel;

        // For example "80%", with the charging text appended after a space.
        result.comment = batteryChargelevel + "%";

        if ( isCharging == true )
            result.comment += " " +
                    Diagnostics.get().ctx.getString( R.string.BATTERY_CHARGING );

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
