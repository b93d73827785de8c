/*
 * Watches Wi-Fi P2P state broadcasts and reports a failed connection to the bridge when P2P is
 * switched off.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import timber.log.Timber

class P2pStateReceiver(
    private val commProtocolBridge: WifiP2pConnectionCallbacks
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra yields -1, and no branch handles that or the enabled state, so
                // only the disabled state reaches onConnectionFailed.
                when (intent?.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)) {
                    WifiP2pManager.WIFI_P2P_STATE_DISABLED -> {
                        Timber.d("[WifiStateRepository] WifiP2P is disabled.")
                        commProtocolBridge.onConnectionFailed()
                    }
                }
            }
        }
    }
}
