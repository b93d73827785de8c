/*
 * Records whether WiFi was on when a snapshot is taken. On restore, if the state has changed
 * since, it asks the user through the Diagnostics listener to switch WiFi back. The last snapshot
 * lives in a static field: takeSnapshot replaces it, and restoreToSnapshot uses it and then clears
 * it.
 */
package de.melverel.diagnostics.engine;

import android.content.Context;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

public class DeviceStateSnapshot {
    private static DeviceStateSnapshot snapshot; // last snapshot
    private final String TAG="Diagnostics Snapshot";

    // current state aspects of the device
    private final boolean bIsWifiEnabled;

    /**
     * Diagnostics.get().ctx must already be set, because the WiFi state is read here.
     */
    public DeviceStateSnapshot () {
        bIsWifiEnabled = NetworkUtils.isWifiEnabled(Diagnostics.get().ctx);
        Logger.dbg(TAG, "snapshot taken, WiFi before test: " + bIsWifiEnabled);
    }



    /**
     * Never switches WiFi itself. It sends a YESORNO message whose ID, MSG_ID_REENABLE_WIFI or
     * MSG_ID_REDISABLE_WIFI, tells the listener which way to switch. The snapshot is cleared here
     * only when the state is unchanged.
     */
    public void revertDeviceToSavedState (Context context) {
        if (bIsWifiEnabled != NetworkUtils.isWifiEnabled(Diagnostics.get().ctx)) {
            Logger.dbg(TAG, "WiFi state was:" + bIsWifiEnabled);
            if (bIsWifiEnabled) { // WiFi was enabled
                Diagnostics.get().listener.onMessageToListener(null, Diagnostics.MSG_ID_REENABLE_WIFI, DiagMessageType.YESORNO,
                        Diagnostics.get().ctx.getString(R.string.DLG_WIFI_ACTIVATE_HEADER),
                        Diagnostics.get().ctx.getString(R.string.REENABLE_WIFI_Q), Diagnostics.get().ctx.getString(R.string.NO),
                        Diagnostics.get().ctx.getString(R.string.YES), 0);
            } else {
                Diagnostics.get().listener.onMessageToListener(null, Diagnostics.MSG_ID_REDISABLE_WIFI, DiagMessageType.YESORNO,
                        Diagnostics.get().ctx.getString(R.string.DLG_WIFI_DEACTIVATE_HEADER),
                        Diagnostics.get().ctx.getString(R.string.REDISABLE_WIFI_Q), Diagnostics.get().ctx.getString(R.string.NO),
                        Diagnostics.get().ctx.getString(R.string.YES), 0);
            }
        }
        else {
            Logger.dbg("######### no need to restore");
            clear();
        }
    }

    // clear snapshot after last test is completed
    public static void clear() {
        snapshot = null;
    }

    public static boolean exists() { return snapshot != null; }

    public static void takeSnapshot() {
        snapshot = new DeviceStateSnapshot();
    }

    /**
     * Clears the snapshot even when none exists or a question was sent, so a snapshot is restored
     * at most once.
     */
    public static void restoreToSnapshot(Context context) {
        if (snapshot!= null)
        {
            snapshot.revertDeviceToSavedState(context);
        }
        clear();
    }
}
