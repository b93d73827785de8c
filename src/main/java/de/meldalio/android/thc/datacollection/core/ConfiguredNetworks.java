package de.meldalio.android.thc.datacollection.core;

/**
 * Helpers for network names as WifiManager reports them.
 */
public class ConfiguredNetworks {

    /**
     * WifiInfo.getSSID() puts a name that decodes as UTF-8 in double quotes ("\"home\""); other
     * names come as hex digits or "&lt;unknown ssid&gt;" without quotes. Returns the name without
     * its quotes; anything else, null included, as it is.
     */
    public static String getPlainSsid(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
