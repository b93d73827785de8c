package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.tests.network.WifiScanTestProcedure;
import de.melverel.diagnostics.utils.network.WifiChannelUtils;
import de.melverel.diagnostics.utils.network.WifiInfoObject;

import java.util.ArrayList;

/**
 * Answers the Wi-Fi channel test's local broadcast ACTION_SCAN_SSID with the access points of the
 * last Wi-Fi scan, as ACTION_SSID_RESULTS; the one the device is connected to is marked.
 */
public class WifiScanResponder extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The running app, not the context the receiver was registered with, which may be older
		Context app = App.get();
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ArrayList<WifiInfoObject> wifiList = new ArrayList<>();
		for (ScanResult scan : wifiManager.getScanResults()) {
			WifiInfoObject info = new WifiInfoObject(scan.SSID, scan.frequency,
					WifiChannelUtils.convertFrequencyToChannel(scan.frequency), scan.level,
					WifiManager.calculateSignalLevel(scan.level, 100),
					WifiChannelUtils.isConnected(app, scan.SSID), scan.channelWidth, scan.BSSID);
			info.setCapabilities(scan.capabilities);
			wifiList.add(info);
		}
		Intent answer = new Intent(WifiScanTestProcedure.ACTION_SSID_RESULTS);
		answer.putExtra(WifiScanTestProcedure.EXTRA_KEY_SSID_RESULTS, wifiList);
		LocalBroadcastManager.getInstance(app).sendBroadcast(answer);
	}
}
