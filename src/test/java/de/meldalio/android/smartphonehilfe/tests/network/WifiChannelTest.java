package de.meldalio.android.smartphonehilfe.tests.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.melverel.diagnostics.tests.network.WifiScanTestProcedure;
import de.melverel.diagnostics.utils.network.WifiChannelUtils;
import de.melverel.diagnostics.utils.network.WifiInfoObject;
import de.melverel.diagnostics.utils.network.WifiSuggestedChannel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi channel test's rule on what the app answers to its scan request: a channel crowded by
 * strong neighbours gets a free one suggested.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiChannelTest {

    private ArrayList<WifiInfoObject> answer;

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    /** Asks the app for the scan as the channel test does and scores the access points it answers with. */
    private WifiSuggestedChannel scan(ScanResult... results) {
        Application app = AppFlow.app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer = (ArrayList<WifiInfoObject>) intent.getSerializableExtra(WifiScanTestProcedure.EXTRA_KEY_SSID_RESULTS);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter(WifiScanTestProcedure.ACTION_SSID_RESULTS));
        broadcasts.sendBroadcast(new Intent(WifiScanTestProcedure.ACTION_SCAN_SSID));
        AppFlow.idle(0);
        broadcasts.unregisterReceiver(receiver);
        return WifiChannelUtils.GetSuggestedChannel(answer, true, false);
    }

    @Test
    public void aChannelCrowdedByStrongNeighboursGetsAFreeOneSuggested() {
        // the first access point is not ours: ours is found by its name
        WifiSuggestedChannel channels = scan(
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -40, 2462),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("Other", "02:00:00:00:00:03", "[ESS]", -40, 2412));

        assertEquals(3, answer.size());
        assertEquals(1, channels.cc);
        // channels 1 and 11 and their neighbours are taken; 6 is the first one free of them
        assertEquals(6, channels.sc);
    }
}
