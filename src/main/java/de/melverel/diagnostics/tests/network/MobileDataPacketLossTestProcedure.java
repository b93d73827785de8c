/*
 * Extends the inherited latency test so that, after the parent's measurement step, it also
 * measures packet loss and reports that loss as the result. run sets the progress message and
 * refuses to start without mobile data; otherwise control passes to the inherited run, which
 * drives doMeasure and later completeTest.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

public class MobileDataPacketLossTestProcedure extends LatencyTestProcedure  {

    private static final long serialVersionUID = -6151347595566133770L;


    @Override
    public void run()
    {
        dialogMessageId= R.string.MOBILE_PACKETLOSS_CHECKING;

        // Checked before super.run, so without mobile data the test ends as impossible and no
        // measurement begins.
        if (!NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) {
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_MESSAGE));
            return;
        }

        super.run();

    }


    @Override
    protected void doMeasure()
    {
        super.doMeasure();


        measurePacketLoss();
    }

    @Override
    protected void completeTest()
    {
        cleanUp();

        Logger.dbg("DataLatencyTest", "XXPacketLoss:" + getPacketLoss());

        TestResult result = new TestResult();
        result.data = (double) getPacketLoss();

        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);
    }


    @Override
    protected void initializeTransientFields()
    {

    }

}
