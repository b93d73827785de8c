/*
 * Maps device settings onto APIFeatureInfo results and offers toggles for some of them. Each
 * securityCheck method reads one state through the NetworkUtils, SIMUtils, BatteryUtils or OSUtils
 * helpers, writes it into the caller's APIFeatureInfo through setTurnedOn and returns that same
 * object. Toggles for Wi-Fi and Bluetooth flip the setting from its current state, while mobile
 * data and roaming only ask the current Diagnostics listener for a yes/no confirmation.
 */
package de.melverel.diagnostics.utils.os;

import android.app.Activity;
import android.provider.Settings;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.APIFeatureInfo;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;

public class APIFeatureChecks {

    /**
     * The passed object is changed in place and returned, so callers may keep using either
     * reference.
     */
    public APIFeatureInfo securityCheckWifi(APIFeatureInfo info){
       info.setTurnedOn(NetworkUtils.isWifiEnabled(Diagnostics.get().ctx));
       return info;
    }

    public APIFeatureInfo securityCheckWifiEnc(APIFeatureInfo info){
        info.setTurnedOn(NetworkUtils.getEncription(Diagnostics.get().ctx));
        return info;
    }

    public APIFeatureInfo securityCheckBluetooth(APIFeatureInfo info){
        info.setTurnedOn(BatteryUtils.isBlueToothEnabled());
        return info;
    }

    public APIFeatureInfo securityCheckMobileData(APIFeatureInfo info){
        info.setTurnedOn(NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx));
        return info;
    }

    public APIFeatureInfo securityCheckDataRoaming(APIFeatureInfo info){
        info.setTurnedOn(SIMUtils.isDataRoamingEnabled(Diagnostics.get().ctx));
        return info;
    }

    public APIFeatureInfo securityCheckLocationServices(APIFeatureInfo info){
        info.setTurnedOn(BatteryUtils.isGPSEnabled());
        return info;
    }

    public APIFeatureInfo securityCheckNFC(APIFeatureInfo info){
        info.setTurnedOn(NetworkUtils.isNFCEnabled(Diagnostics.get().ctx));
        return info;
    }

    public APIFeatureInfo securityCheckRooted(APIFeatureInfo info){
        info.setTurnedOn(OSUtils.isDeviceRooted());
        return info;
    }

    public APIFeatureInfo securityCheckPasswordVisible(APIFeatureInfo info){
	    info.setTurnedOn(OSUtils.getPasswordActiveState());
	    return info;
    }

    public APIFeatureInfo securityCheckUSBDebugging(APIFeatureInfo info){
        info.setTurnedOn(OSUtils.getUSBDebuggingState());
        return info;
    }

    /**
     * If OSUtils throws SettingNotFoundException, the stack trace is printed and info comes back
     * with its turned-on value left as it was.
     */
    public APIFeatureInfo securityCheckUnknownApplication(APIFeatureInfo info){
        try{
            info.setTurnedOn(OSUtils.getUnknownAppState());
        } catch (Settings.SettingNotFoundException e){
            e.printStackTrace();
        }
        return info;
    }

    public APIFeatureInfo securityCheckVerifyApps(APIFeatureInfo info){
        info.setTurnedOn(OSUtils.getVerifyAppsState());
        return info;
    }

    public void toggleWifi(Activity activity){
        // Reads the current state and writes its negation: when Wi-Fi is on, this calls
        // setWifiEnabled(false).
        boolean wifi = NetworkUtils.isWifiEnabled(activity);
        NetworkUtils.setWifiEnabled(!wifi, activity);
    }

    public void toggleMobileData(Activity activity){
        // Changes nothing itself; it picks the disable message when data is on and the enable
        // message when it is off, and sends request code 333 so the listener's answer can be
        // matched to this toggle.
        showToggleDialog(333L,
                NetworkUtils.isMobileDataEnabled(activity) ? R.string.MOBILE_DISABLE_DIALOG_MESSAGE
                        : R.string.MOBILE_ENABLE_DIALOG_MESSAGE, activity);
    }

    public void toggleMobileDataRoaming(Activity activity){
        // Same pattern as toggleMobileData, with the roaming messages and request code 3331.
        showToggleDialog(3331L,
                SIMUtils.isDataRoamingEnabled(activity) ? R.string.MOBILE_ROAMING_DISABLE_DIALOG_MESSAGE
                        : R.string.MOBILE_ROAMING_ENABLE_DIALOG_MESSAGE, activity);
    }

    // Asks the current listener for a yes/no confirmation; the request code identifies the toggle
    private void showToggleDialog(long requestCode, int resId, Activity activity){
        // All three texts are resolved through the shared Diagnostics context.
        Diagnostics.get().getCurrentListener().onMessageToListener(null, requestCode, DiagMessageType.YESORNO, null,
                Diagnostics.get().ctx.getString(resId),
                Diagnostics.get().ctx.getString(R.string.CANCEL),
                Diagnostics.get().ctx.getString(R.string.OK), 0);
    }

    public void toggleGPS(Activity activity){
        NetworkUtils.toggleGPS(BatteryUtils.isGPSEnabled());
    }

    public void toggleBluetooth(Activity activity){
        // Passes the negation of the current Bluetooth state, so an enabled adapter is asked to
        // turn off.
        NetworkUtils.setBluetoothEnabled(!BatteryUtils.isBlueToothEnabled(), activity);
    }

    public void toggleNFC(Activity activity){
        NetworkUtils.toggleNFC(activity);
    }

}
