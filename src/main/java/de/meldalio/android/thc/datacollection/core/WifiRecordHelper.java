/*
 * Builds a WifiRecord that describes the currently connected Wi-Fi network from WifiManager
 * connection info, after requiring Wi-Fi-state permission. On Lollipop and later the frequency is
 * turned into a band label. The encryption type is looked up by matching the SSID against the
 * latest scan results.
 */
package de.meldalio.android.thc.datacollection.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.WifiRecord;

public class WifiRecordHelper {
    private WifiManager mWifiManager;
    private PermissionsController mPermissionsController;

    WifiRecordHelper(Context context, PermissionsController permissionsController) {
        // The manager is obtained through the application context rather than the passed context.
        mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mPermissionsController = permissionsController;
    }

    public WifiRecord getWifiRecord() throws MissingPermissionException {
        if (!mPermissionsController.isAccessWifiStatePermissionGranted()) {
            throw new MissingPermissionException("ACCESS_WIFI_STATE");
        }

        return buildWifiRecord();
    }

    private WifiRecord buildWifiRecord() {
        WifiInfo wifiInfo  = mWifiManager.getConnectionInfo();

        String plainSSID = ConfiguredNetworks.getPlainSsid(wifiInfo.getSSID());

        // A null BSSID is replaced with the text "not connected".
        WifiRecord wifiRecord = new WifiRecord(plainSSID, wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "not connected");
        // getFrequency exists only from Lollipop onward; on older versions setFrequency is never
        // called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setWifiRecordFrequency(wifiInfo, wifiRecord);
        }
        wifiRecord.setHidden(wifiInfo.getHiddenSSID());
        wifiRecord.setSignalStrength(wifiInfo.getRssi());
        wifiRecord.setSpeed(wifiInfo.getLinkSpeed());

        String currentWifiEncryptionType = getNetworkSecurityType(wifiInfo.getSSID());
        wifiRecord.setEncryptionType(currentWifiEncryptionType);

        return wifiRecord;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setWifiRecordFrequency(WifiInfo wifiInfo, WifiRecord wifiRecord) {
        int frequency = wifiInfo.getFrequency();

        // Frequencies are in MHz: 2437 maps to "2,4", 5500 maps to "5", and anything outside both
        // ranges, such as 5955, sets null.
        if (frequency >= 2401 && frequency <= 2495)
            wifiRecord.setFrequency("2,4");
        else if (frequency >= 5180 && frequency <= 5825)
            wifiRecord.setFrequency("5");
        else
            wifiRecord.setFrequency(null);
    }


    /**
     * Returns the capabilities string of the first scan result whose SSID matches, or null when
     * the SSID is empty or nothing matches.
     */
    private String getNetworkSecurityType(String networkSSID) {

        if (!TextUtils.isEmpty(networkSSID)) {
            for (ScanResult result : mWifiManager.getScanResults()) {
                // The reported SSID is compared with its first and last characters dropped,
                // because connection info wraps a UTF-8 SSID in double quotes while scan results
                // do not.
                if (result.SSID.equals(networkSSID.substring(1, networkSSID.length()-1))) {
                    return result.capabilities;
                }
            }
        }

        return null;
    }

}
