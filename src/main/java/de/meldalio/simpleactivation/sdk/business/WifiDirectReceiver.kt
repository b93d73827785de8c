/*
 * Probes whether Wi-Fi P2P is usable by reacting to P2P state broadcasts. When P2P is disabled it
 * passes state 0 to the StateListener. When P2P is enabled it starts peer discovery on a shared
 * channel and, if that succeeds, stops discovery straight away, so the probe leaves nothing
 * running. The listener gets onReset when both steps succeed or when the framework answers BUSY.
 * In every other case it gets onStateChanged with the framework's failure reason.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.os.Looper
import de.meldalio.simpleactivation.sdk.repository.StateListener
import de.meldalio.simpleactivation.sdk.repository.StatusMessages
import timber.log.Timber

class WifiDirectReceiver constructor(
    val wifiP2pManager: WifiP2pManager,
    val listener: StateListener?
) :
    BroadcastReceiver() {

    companion object {
        // Held per class: the controller builds a new receiver each time it starts listening.
        private var p2pChannel: WifiP2pManager.Channel? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra yields -1 and is ignored, as is any state other than the two
                // handled.
                when (intent?.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)) {
                    WifiP2pManager.WIFI_P2P_STATE_DISABLED -> {
                        Timber.w("[WifiDirectReceiver] WifiP2P is disabled")
                        // 0 goes through the same callback that carries framework failure reasons
                        // below, so the listener cannot tell the two apart by the parameter alone.
                        listener?.onStateChanged(0)
                    }
                    WifiP2pManager.WIFI_P2P_STATE_ENABLED -> {
                        Timber.d("[WifiDirectReceiver] WifiP2P is enabled")
                        // One channel is created on the first enabled broadcast and reused, with
                        // callbacks delivered on the main looper.
                        val channel = p2pChannel
                            ?: wifiP2pManager.initialize(context, Looper.getMainLooper(), null)
                                .also { p2pChannel = it }
                        // Discovery is only a probe here: its success shows that the P2P stack
                        // actually accepts requests.
                        wifiP2pManager.discoverPeers(channel, object : ActionListener {
                            override fun onFailure(reason: Int) {
                                Timber.w(
                                    "[WifiDirectReceiver] WifiP2P discovery can't be started, probably P2P not enabled by user %s",
                                    StatusMessages.describe(reason)
                                );
                                // BUSY is treated like a usable stack and resets the listener.
                                // Every other reason, such as P2P being unsupported, is passed on
                                // as the state code.
                                if (reason == WifiP2pManager.BUSY) {
                                    Timber.d("[WifiDirectReceiver] WifiP2P is just busy... maybe we can try and continue...");
                                    listener?.onReset();
                                } else {
                                    listener?.onStateChanged(reason)
                                }
                            }

                            override fun onSuccess() {
                                Timber.d("[WifiDirectReceiver] WifiP2P discovery success => P2P is enabled.");
                                // The discovery started for the probe is stopped on the same
                                // channel. Only if this stop also succeeds does the listener get
                                // onReset.
                                wifiP2pManager.stopPeerDiscovery(
                                    channel,
                                    object : ActionListener {
                                        override fun onFailure(reason: Int) {
                                            Timber.w(
                                                "[WifiDirectReceiver] Can not stop P2P discovery...%s}",
                                                StatusMessages.describe(reason)
                                            );
                                            // A failed stop passes its reason on, so the listener
                                            // sees a failure even though discovery did start.
                                            listener?.onStateChanged(reason);
                                        }

                                        override fun onSuccess() {
                                            Timber.d("[WifiDirectReceiver] WifiP2P was stopped OK. Continue...");
                                            listener?.onReset();
                                        }

                                    })
                            }
                        })
                    }
                }
            }
        }
    }
}
