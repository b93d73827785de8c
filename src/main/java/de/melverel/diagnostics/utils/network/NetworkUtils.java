/*
 * Static helpers that report the device's connectivity state (airplane mode, Wi-Fi, mobile data,
 * NFC, power save, Data Saver, metering), read IP addresses and Wi-Fi details, and steer the user
 * toward changing those states. Each check queries ConnectivityManager, WifiManager, Settings,
 * PowerManager or the NFC adapter on every call and caches nothing. Methods without a Context use
 * the shared Diagnostics.get().ctx, so that singleton must be set up first. Switching mostly opens
 * a settings screen, panel or dialog, or posts a yes/no request through
 * Diagnostics.get().listener. Mobile-data checks also rely on SIMUtils.isSimDetected.
 */
package de.melverel.diagnostics.utils.network;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.io.Logger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/*============================================================================
 * Diagnostics
 * NetworkUtils
 *============================================================================
 * NetworkUtil
 * --- Performs Wifi, Mobile Net, power save state and network type detection and
 * --- performs switching
 *============================================================================
 *
 *============================================================================*/
public class NetworkUtils
{
    /**
     * Content URI of the telephony provider's carriers table, where APN entries are kept.
     */
    public static final String APN_DB_URL = "content://telephony/carriers";
    /**
     * Codes returned by getSecurity and getWifiEncType; getEncription compares against the literal
     * 0, which must stay equal to SECURITY_NONE.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;

    /**
     * Reads the global AIRPLANE_MODE_ON setting through the shared Diagnostics context; a missing
     * setting defaults to 0, which counts as off.
     */
    public static boolean isAirplaneModeOn()
    {
        return Settings.Global.getInt(Diagnostics.get().ctx.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Does not switch the mode itself. It opens the airplane mode settings screen, or the general
     * wireless settings if no activity handles that action. Any other failure of the first launch
     * is only logged, but an exception from the fallback launch reaches the caller.
     */
    public static void setAirplaneMode(boolean turnOn, Activity act)
    {
        try
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            act.startActivityForResult(intent, 0);
        }
        catch (ActivityNotFoundException e)
        {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            act.startActivityForResult(intent, 0);
        }
        catch (Exception e)
        {
            Logger.dbg("setAirplaneMode", "Exception " + e);
        }
    }

    public static String IPToString(int number)
    {
        return Formatter.formatIpAddress(number);
    }

    /*--------------------------------------------------------------------------
     * isMobileDataConnected
     *
     * --- Helper - Checks if mobile net is operational
     *------------------------------------------------------------------------*/
    public static boolean isMobileDataConnected(Context context)
    {
        boolean Status = false;

        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        // True only when the active network is mobile, so while Wi-Fi is the active network this
        // returns false even if a mobile link is up; unlike isOnline, a connecting network counts.
        if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting() && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE))
        {
            Status = true;
        }

        return Status;
    }

    /*--------------------------------------------------------------------------
     * isOnline
     *
     * --- Checks if any network (Wi-Fi, mobile, ...) is connected
     *------------------------------------------------------------------------*/
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline instead of being dereferenced.
        if (connectivity == null)
        {
            return false;
        }

        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        // Only a fully connected active network counts; one that is still connecting gives false.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /*--------------------------------------------------------------------------
     * isMobileDataEnabled
     *
     * --- Checks if mobile data is enabled, via the hidden
     * --- ConnectivityManager.getMobileDataEnabled or the "mobile_data" setting
     *------------------------------------------------------------------------*/
    public static boolean isMobileDataEnabled(Context context)
    {
        boolean status = false, processed = false;
        Boolean isMobileDataEnumerated = false;

        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            // Calls the non-public getMobileDataEnabled on the manager's runtime class by
            // reflection; getDeclaredMethod only finds a method declared on that exact class, so
            // one inherited from a superclass raises NoSuchMethodException.
            Class<?> myclass = Class.forName(connectivity.getClass().getName());
            Method method = myclass.getDeclaredMethod("getMobileDataEnabled");

            method.setAccessible(true);

            isMobileDataEnumerated = (Boolean) method.invoke(connectivity);
        }
        catch (NoSuchMethodException methodException)
        {
            // On API 21 and above a missing method falls back to the global "mobile_data" setting,
            // and processed skips the combined check below. Below 21 isMobileDataEnumerated stays
            // false, so only an active mobile connection can make the result true.
            if (Build.VERSION.SDK_INT >= 21)
            {
                status = Settings.Global.
                        getInt(context.getContentResolver(), "mobile_data", 0) == 1;
                processed = true;
            }
        }
        catch (Exception e)
        {
            //must be boolean value checked at run time.
            isMobileDataEnumerated = null;
            // Any other reflection failure leaves the flag null, so the check below reduces to
            // isMobileDataConnected alone.
            e.printStackTrace();
        }

        if (!processed)
        {
            // Enabled means a detected SIM together with a true reflected flag, or an active
            // mobile connection; for example with no SIM and Wi-Fi active the result is false even
            // when the flag is true.
            status = (SIMUtils.isSimDetected(context) && (isMobileDataEnumerated != null) && isMobileDataEnumerated) || isMobileDataConnected(context);
        }

        return status;
    }


    /*--------------------------------------------------------------------------
     * isWifiEnabled
     *
     * --- Checks if wifi is enabled.
     *------------------------------------------------------------------------*/
    public static boolean isWifiEnabled(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /*--------------------------------------------------------------------------
     * isWifiConnected
     *
     * --- Helper - Checks if wifi is operational
     *------------------------------------------------------------------------*/
    public static boolean isWifiConnected(Context context)
    {
        boolean Status = false;
        // From API 23 the answer comes from WifiManager instead of the per-type NetworkInfo used
        // below: Wi-Fi must be enabled, associated with a network id other than -1, and getWifiIp
        // must return non-null.
        if (Build.VERSION.SDK_INT >= 23)
        {

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null)
            {
                return false;
            }

            if (wifiManager.isWifiEnabled())
            {

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                int netId = wifiInfo.getNetworkId();

                Status = netId != -1;
            }


            // getWifiIp returns null only when getConnectionInfo does, so this clears the
            // connected state in that case alone.
            if ((Status) && ((getWifiIp(context)) == null))
            {
                Status = false;
            }

            return Status;
        }

        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Below API 23 the Wi-Fi NetworkInfo decides, whether or not Wi-Fi is the active network.
        NetworkInfo Network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((Network != null) && Network.isConnected())
        {
            Status = true;
        }

        return Status;
    }

    /*--------------------------------------------------------------------------
     * isWifiConnectedOrConnecting
     *
     * --- Helper - Checks if wifi is operational or trying to connect
     *------------------------------------------------------------------------*/
    public static boolean isWifiConnectedOrConnecting(Context context)
    {
        NetworkInfo activeNetwork;
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Requires that some network is active and that the Wi-Fi NetworkInfo is connected or
        // connecting.
        activeNetwork = connectivity.getActiveNetworkInfo();

        if (activeNetwork == null)
        {
            return false;
        }

        // Wi-Fi need not be the active network here: a device active on mobile data while Wi-Fi is
        // connecting gives true.
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifi != null) && wifi.isConnectedOrConnecting();
    }

    /*--------------------------------------------------------------------------
     * setWifiEnabled
     *
     * --- toggles wifi
     *------------------------------------------------------------------------*/
    public static void setWifiEnabled(boolean on, Activity activity)
    {
        // Above API 28 this only opens the system Wi-Fi panel, where the user picks the state, so
        // on is not used there; 1903 is the request code the calling activity receives in
        // onActivityResult.
        if (Build.VERSION.SDK_INT > 28)
        {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            activity.startActivityForResult(panelIntent, 1903);
        }
        else
        {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Below API 29 the requested state is set directly through WifiManager.
            wifiManager.setWifiEnabled(on);
        }
    }
    /*--------------------------------------------------------------------------
     * getMobileDataIp
     *
     * --- get ip from the routing table ("ip route")
     *------------------------------------------------------------------------*/
    public static String getMobileDataIp()
    {
        // Stays empty until a source address is parsed; if it is still empty after parsing, the
        // interface scan fallback at the end supplies the address.
        String _ip = "";
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec("ip route");
            Scanner reader = new Scanner(process.getInputStream());

            // process both mobile and wlan interface
            String line = reader.nextLine().trim();
            // a route without "src" (such as "default via ...") names no address
            _ip = line.contains("src") ? line.substring(line.indexOf("src") + 3).trim() : "";

            // process only mobile interface
            if (reader.hasNextLine())
            {
                line = reader.nextLine().trim();
                // The second line overrides the first only when it belongs to rmnet0 or
                // rmnet_data0 and names a source address.
                if ((line.contains("rmnet0") || line.contains("rmnet_data0")) && line.contains("src"))
                    _ip = line.substring(line.indexOf("src") + 3).trim();
            }
        } catch (Exception e)
        {
            Logger.error("getMobileDataIp", "adb command ip route exception - " + e);
        } finally
        {
            // The child process is destroyed on every path, including after an exception, so it
            // does not outlive this call.
            if (process != null)
                process.destroy();
        }
        // An empty result, whether from parsing or from an exception, is replaced by the first
        // non-loopback interface address.
        if (_ip.isEmpty())
            _ip = getCurrentIP();
        return _ip;
    }
    /*--------------------------------------------------------------------------
     * getCurrentIP
     *
     * --- get current ip address from interfaces
     *------------------------------------------------------------------------*/
    private static String getCurrentIP()
    {
        try
        {
            // Returns the first non-loopback address in the order the interfaces and their
            // addresses are enumerated, which may be IPv4 or IPv6 and need not belong to a mobile
            // interface; no match or any exception gives "".
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            for (; en.hasMoreElements(); )
            {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("IP Address", e.toString());
        }
        return "";
    }

    /*--------------------------------------------------------------------------
     * isPowerSaveMode
     *
     * --- Checks if power save mode is on
     *------------------------------------------------------------------------*/
    public static boolean isPowerSaveMode(Context context)
    {
        // PowerManager.isPowerSaveMode reports whether the system battery saver is on.
        PowerManager powMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powMan.isPowerSaveMode())
        {
            return true;
        }
        return false;
    }

    /*--------------------------------------------------------------------------
     * getWifiIp
     *
     * --- get current wifi ip address
     *------------------------------------------------------------------------*/
    public static String getWifiIp(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        return wifiInfo != null ? Formatter.formatIpAddress(wifiInfo.getIpAddress()) : null;
    }

    /*--------------------------------------------------------------------------
     * getWifiRouterIP
     *
     * --- get current wifi router ip address gateway
     *------------------------------------------------------------------------*/
    public static String getWifiRouterIP(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The gateway comes from the current DHCP information in the same packed form and is
        // formatted like the other addresses.
        return Formatter.formatIpAddress(wifiMgr.getDhcpInfo().gateway);
    }

    /*--------------------------------------------------------------------------
     * gsmSignalStrengthToDbm
     *
     * --- performs GSM/Asu signal strength conversion in dbm
     *------------------------------------------------------------------------*/
    public static int gsmSignalStrengthToDbm(final int gsmSignalStrength)
    {

        final int dbm;
        // 99 is returned unchanged with a warning; any other value v maps to -113 + 2v, so 0 gives
        // -113, 10 gives -93 and 31 gives -51.
        if (99 != gsmSignalStrength)
        {
            dbm = -113 + (2 * gsmSignalStrength);
        }
        else
        {
            dbm = gsmSignalStrength;
            Logger.warn("SignalStrength", "Can't convert GSM code 99 to DbM: signal strength is unknown");
        }
        return dbm;
    }


    /*--------------------------------------------------------------------------
     * isNFCEnabled
     *
     * --- Checks if NFC is on.
     *------------------------------------------------------------------------*/
    public static boolean isNFCEnabled(Context context)
    {
        boolean Status = false;

        // getDefaultAdapter returns null on a device without NFC, which counts as disabled.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter != null)
        {
            if (nfcAdapter.isEnabled())
            {
                Status = true;
            }
        }

        return Status;
    }

    /*--------------------------------------------------------------------------
     * toggleNFC
     *
     * --- toggles NFC
     *------------------------------------------------------------------------*/
    public static void toggleNFC(Activity activity)
    {
        int message_id;

        // Does not switch NFC: it picks the enable or disable prompt from the current state and
        // asks the engine's listener to show a yes/no message under MSG_ID_TOGGLE_NFC with Cancel
        // and OK labels; nothing here acts on the answer.
        message_id = R.string.BATTERY_ENABLE_NFC_DESC;

        if (isNFCEnabled(activity))
        {
            message_id = R.string.BATTERY_DISABLE_NFC_DESC;
        }

        Diagnostics.get().listener.onMessageToListener(null, Diagnostics.MSG_ID_TOGGLE_NFC, DiagMessageType.YESORNO, null, Diagnostics.get().ctx.getString(message_id), Diagnostics.get().ctx.getString(R.string.CANCEL), Diagnostics.get().ctx.getString(R.string.OK), 0);

    }

    /*--------------------------------------------------------------------------
     * toggleMobileDataConnection
     *
     * --- navigated user to mobile data activity
     *------------------------------------------------------------------------*/
    public static void toggleMobileDataConnection(Activity activity)
    {
        try
        {
            // Below API 21 the data roaming screen opens; from 21 the Settings app's
            // DataUsageSummaryActivity is named explicitly, and launching it throws where that
            // component is absent.
            if (Build.VERSION.SDK_INT < 21)
            {
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                activity.startActivityForResult(intent, 0);
            } else
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                activity.startActivityForResult(intent, 0);
            }
        } catch (Exception e)
        {
            // Any launch failure, including one caused by a null activity, lands here; a null
            // activity simply returns, otherwise the general wireless settings open, and an
            // exception from that launch reaches the caller.
            if (null == activity)
            {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            activity.startActivityForResult(intent, 0);
        }
    }

    /*--------------------------------------------------------------------------
     * toggleMobileDataRoaming
     *
     * --- navigated user to mobile data roaming activity
     *------------------------------------------------------------------------*/
    public static void toggleMobileDataRoaming(Activity activity)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            activity.startActivityForResult(intent, 0);
        }
        catch (Exception e)
        {
            // Fallback when the roaming screen cannot be opened; an exception from this launch is
            // not caught.
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            activity.startActivityForResult(intent, 0);
        }
    }

    /*--------------------------------------------------------------------------
     * toggleBluetooth
     *
     * --- navigated user to bluetooth activity
     *------------------------------------------------------------------------*/
    public static void toggleBluetooth(Activity activity)
    {

        // Opens the general wireless settings, not a Bluetooth-specific screen.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivityForResult(intent, 0);

    }

    /*--------------------------------------------------------------------------
     * setWifiEnabled
     *
     * --- toggles wifi
     *------------------------------------------------------------------------*/
    public static void setWifiEnabled(boolean on)
    {

        // Switches Wi-Fi directly on every API level through the shared Diagnostics context,
        // without the panel used by the two-argument overload.
        WifiManager wifiManager = (WifiManager) Diagnostics.get().ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(on);

    }

    /*--------------------------------------------------------------------------
     * toggleGPS
     *
     * --- toggles GPS
     *------------------------------------------------------------------------*/
    public static void toggleGPS(boolean isEnabled)
    {
        int message_id;

        // The caller supplies the current GPS state; the prompt is chosen from it and posted under
        // MSG_ID_TOGGLE_GPS the same way as in toggleNFC.
        message_id = R.string.BATTERY_ENABLE_GPS_DESC;

        if (isEnabled)
        {
            message_id = R.string.BATTERY_DISABLE_GPS_DESC;
        }

        Diagnostics.get().listener.onMessageToListener(null, Diagnostics.MSG_ID_TOGGLE_GPS, DiagMessageType.YESORNO, null, Diagnostics.get().ctx.getString(message_id), Diagnostics.get().ctx.getString(R.string.CANCEL), Diagnostics.get().ctx.getString(R.string.OK), 0);


    }

    /*--------------------------------------------------------------------------
     * setBluetoothEnabled
     *
     * --- toggles bluetooth
     *------------------------------------------------------------------------*/
    public static void setBluetoothEnabled(boolean on, Activity activity)
    {
        BluetoothAdapter btAdapter;

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, as on a device without Bluetooth, nothing happens. Enabling asks the
        // user through the system ACTION_REQUEST_ENABLE dialog with request code 1, while
        // disabling calls disable() directly without asking.
        if (btAdapter != null)
        {
            if (on)
            {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(intent, 1);
            }
            else
            {
                btAdapter.disable();
            }
        }

    }

    /*--------------------------------------------------------------------------
     * getSecurity
     *
     * --- get WiFi Encription Type
     *------------------------------------------------------------------------*/
    private static int getSecurity(WifiConfiguration wifiConfiguration)
    {

        // Order matters: a configuration that allows both WPA-PSK and EAP is reported as PSK. WEP
        // is reported only when no key management matched and the first WEP key slot is set;
        // otherwise the result is SECURITY_NONE.
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        {
            return SECURITY_PSK;
        }

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
        {
            return SECURITY_EAP;
        }

        return (wifiConfiguration.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /*--------------------------------------------------------------------------
     * getEncription
     *
     * --- get is Encription on WiFi Configuration and Connection
     *------------------------------------------------------------------------*/
    public static boolean getEncription(Context context)
    {

        WifiConfiguration config = getWifiConfiguration(context);

        // Returns false only when Wi-Fi is connected and either no current configuration is found
        // or it has no security; when Wi-Fi is not connected the result is true.
        if (isWifiConnected(context) && ((config == null) || (getSecurity(config) == 0)))
        {//Connected, but no configuration or no encription
            return false;
        }
        return true;
    }

    /*--------------------------------------------------------------------------
     * getWifiConfiguration
     *
     * --- get wifi configuration
     *------------------------------------------------------------------------*/
    private static WifiConfiguration getWifiConfiguration(Context context)
    {
        // Returns null unless Wi-Fi is connected; it also returns null when the configured list is
        // null or when no entry is current.
        if (!NetworkUtils.isWifiConnected(context))
        {
            return null;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks == null)
        {
            return null;
        }

        Iterator<WifiConfiguration> itr = configuredNetworks.iterator();
        WifiConfiguration config = null;

        // the first configured network with status 0 is taken as the current one
        while (itr.hasNext())
        {
            config = itr.next();

            // 0 is the value of WifiConfiguration.Status.CURRENT.
            if (config.status == 0)
            {
                return config;
            }
        }

        return null;
    }

    /*--------------------------------------------------------------------------
     * getWifiEncType
     *
     * --- get WiFi Encription Type
     *------------------------------------------------------------------------*/
    public static int getWifiEncType(Context context)
    {
        // getWifiConfiguration runs twice, each time redoing the connection check and the list
        // scan. A null configuration yields 0, the same value as SECURITY_NONE, so callers see no
        // Wi-Fi and an open network alike.
        return (getWifiConfiguration(context) == null) ? 0 : getSecurity(getWifiConfiguration(context));
    }

    /*--------------------------------------------------------------------------
     * getCurrentSSID
     *
     * --- returns current SSID
     *------------------------------------------------------------------------*/
    public static String getCurrentSSID(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getSSID wraps the name in double quotes when it is UTF-8 text.
        return wifiManager.getConnectionInfo().getSSID();
    }

    /*--------------------------------------------------------------------------
     * getCurrentBSSID
     *
     * --- returns current MAC adress
     *------------------------------------------------------------------------*/
    public static String getCurrentBSSID(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The BSSID is the access point's MAC address as WifiInfo reports it.
        return wifiManager.getConnectionInfo().getBSSID();
    }

    /*--------------------------------------------------------------------------
     * getMCC
     *
     * --- gets MCC
     *------------------------------------------------------------------------*/
    public static String getMCC()
    {
        // The MCC from the resources configuration of the shared context, returned as decimal
        // text.
        return "" + Diagnostics.get().ctx.getResources().getConfiguration().mcc;
    }

    /*--------------------------------------------------------------------------
     * getMNC
     *
     * --- get MNC
     *------------------------------------------------------------------------*/
    public static String getMNC()
    {
        String mnc = "" + Diagnostics.get().ctx.getResources().getConfiguration().mnc;
        // A single-digit MNC gets a leading zero, so 5 becomes "05" while 26 stays "26";
        // three-digit values pass through unchanged.
        return "" + ((mnc.length() < 2) ? "0" + Diagnostics.get().ctx.getResources().getConfiguration().mnc : mnc);
    }

    /*--------------------------------------------------------------------------
     * isDataSaverMode
     *
     * --- Checks if "Data Saver" setting on
     *------------------------------------------------------------------------*/
    public static boolean isDataSaverMode(Context context)
    {
        boolean isDataSaver = false;

        // 24 and above there is "data saver" setting
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return false;
        }

        // Checks if application is allowed to use "background data" on mobile network

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The status applies to this app: ENABLED means Data Saver is on and the app is not
        // exempt, so Data Saver being on while this app is whitelisted gives false, as does any
        // status not listed.
        int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();

        switch (restrictBackgroundStatus)
        {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                isDataSaver = true;
                break;

            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                isDataSaver = false;
        }
        return isDataSaver;
    }

    public static boolean isActiveConnectionMetered(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The SDK check comes after the null check and before the call, so below Jelly Bean the
        // result is false without calling isActiveNetworkMetered.
        return (connectivityManager != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && connectivityManager.isActiveNetworkMetered();
    }


}
