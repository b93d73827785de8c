/*
 * Measures Wifi upload speed with the upload task inherited from
 * MobileDataUploadSpeedTestProcedure. run sets the dialog title and checks the Wifi connection
 * through ConnectivityManager. When Wifi is connected, it starts a new TaskUploadSpeed with the
 * application context. Otherwise it reports the status to the GUI and fails the test.
 */
package de.melverel.diagnostics.tests.network;

import static de.melverel.diagnostics.engine.Diagnostics.get;

import android.content.Context;
import android.net.ConnectivityManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.TestResult;

/**
 * Performs the Upload speed estimation test of WiFi.
 * 
 */
public class WifiUploadSpeedTestProcedure extends MobileDataUploadSpeedTestProcedure {
	
	private static final long serialVersionUID = -142541463077700664L;
	TestResult result = new TestResult();
	
	@Override
	public void run() {
		uploadDialogTitle = R.string.TEST_WIFI_UPLOAD_SPEED_TITLE;
		if(isWiFiAvailable()){
			showInstructions();
		}else{
			reportTestStatusToGUI();
			failTest(get().ctx.getString(R.string.WIFI_UPLOAD_SPEED_NOWIFI));
		}
	}
	
	private boolean isWiFiAvailable(){
		ConnectivityManager manager = (ConnectivityManager) get().ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null for the Wifi type, so null is checked before isConnected.
        // Only a connected Wifi network counts as available.
        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	void showInstructions() {
		// A new task is created on each call, and the inherited taskUpload field holds it.
		taskUpload = new TaskUploadSpeed();
		taskUpload
		.execute(get().ctx);
	}
}
