/*
 * Reuses the mobile data download speed test for Wi-Fi: run sets the Wi-Fi dialog title, starts
 * with a fresh result and fails at once when Wi-Fi is not connected. getConfirmationFromUser is
 * overridden to start a TaskDownloadTest directly with the Diagnostics context, so this class
 * shows no confirmation step before downloading.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.WebUtils;

public class WifiDownloadSpeedTestProcedure extends MobileDataDownloadSpeedTestProcedure implements WebUtils.ProgressCallback {

    private static final long serialVersionUID = -4428295158226259669L;

    @Override
    public void run()
    {
        downloadDialogTitle = R.string.TEST_WIFI_DOWNLOAD_SPEED_TITLE;
          
        // A new result each run keeps values from an earlier run out of this one.
        result = new TestResult();
        
        if (NetworkUtils.isWifiConnected(Diagnostics.get().ctx))
        	getConfirmationFromUser();
        else
        	failTest(Diagnostics.get().ctx.getString(R.string.WIFI_DOWNLOAD_SPEED_NOWIFI));
    }
    
    @Override
    protected void getConfirmationFromUser()
    {
    	 taskDownloadTest = new TaskDownloadTest();
    	 taskDownloadTest.execute(Diagnostics.get().ctx);
    }
    
}
