/*
 * Drives Wi-Fi Direct peer discovery and connections for one WifiP2pListener. registerForUpdates
 * stores the callback, opens a P2P channel on the main looper, registers a receiver for P2P
 * broadcasts and starts discovery. unregisterFromUpdates clears the callback, removes the receiver
 * and stops discovery. WifiStateReceiver logs state changes and forwards peer lists, this-device
 * changes and connection info to the callback. Every manager call goes through the shared channel
 * and is skipped while the channel is null, so registerForUpdates must run first; results reach
 * StateListener asynchronously through ActionListener callbacks.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import de.meldalio.simpleactivation.sdk.core.navigation.UiExtensions
import timber.log.Timber

class WifiP2pController(
        private val context: Context,
        val wifiP2pManager: WifiP2pManager
) : WifiP2pBridge {

    /**
     * Set only by registerForUpdates and null until then, so every P2P action before registration
     * is skipped.
     */
    var channel: WifiP2pManager.Channel? = null
        private set
    /**
     * Read when each broadcast or peer result arrives, so results delivered after
     * unregisterFromUpdates are dropped.
     */
    var callback: WifiP2pListener? = null
        private set

    private val intentFilter = UiExtensions.addActions(IntentFilter(),
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
    private val stateReceiver = WifiStateReceiver()

    /**
     * Passed to initialize; a lost channel is only logged, and channel keeps its value.
     */
    private object ChannelDisconnectListener : WifiP2pManager.ChannelListener {
        override fun onChannelDisconnected() {
            Timber.e("Wifi P2P channel disconnected!")
        }
    }

    /**
     * On success the listener gets onReset; on failure it gets the framework reason code through
     * onStateChanged.
     */
    private fun startPeerDiscovery(listener: StateListener?) {
        Timber.d("Start peer discovery...")
        channel?.let {
            wifiP2pManager.discoverPeers(it, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.d("WifiP2p discovery started...")
                    listener?.onReset()
                }

                override fun onFailure(reasonCode: Int) {
                    Timber.w("Failure starting p2p discovery : ${StatusMessages.describe(reasonCode)}")
                    listener?.onStateChanged(reasonCode)
                }
            })
        }
    }

    /**
     * Mirrors startPeerDiscovery: success calls onReset, and failure forwards the raw reason code.
     */
    private fun stopPeerDiscovery(listener: StateListener?) {
        Timber.d("Stop peer discovery...")
        channel?.let {
            wifiP2pManager.stopPeerDiscovery(it, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.d("Peer discovery stopped.")
                    listener?.onReset()
                }

                override fun onFailure(reasonCode: Int) {
                    Timber.w("Peer discovery stop failed. Reason code :$reasonCode ")
                    listener?.onStateChanged(reasonCode)
                }
            })
        }
    }

    override fun connectToDevice(deviceAddress: String, listener: StateListener?) {
        val wifiConfig = WifiP2pConfig()
        wifiConfig.deviceAddress = deviceAddress
        // Group owner intent runs from 0 to 15; 0 asks the framework to make the other device the
        // group owner where possible.
        wifiConfig.groupOwnerIntent = 0
        // The ActionListener only reports whether the connect request was accepted; the resulting
        // connection arrives later as a WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast.
        channel?.also { channel ->
            wifiP2pManager.connect(channel, wifiConfig, object : WifiP2pManager.ActionListener {

                override fun onSuccess() {
                    Timber.d("Sending connectToDevice action to $deviceAddress success !")
                }

                override fun onFailure(reason: Int) {
                    Timber.w("Failed sending connectToDevice to $deviceAddress code = $reason!!!")
                }
            })
        }
    }

    override fun disconnectFromGroup(listener: StateListener?) {
        // Connection info is queried first so that removeGroup is only sent when a group is
        // formed; without a group, the call only logs.
        channel?.also { channel ->
            wifiP2pManager.requestConnectionInfo(channel,
                    object : WifiP2pManager.ConnectionInfoListener {
                        override fun onConnectionInfoAvailable(info: WifiP2pInfo?) {
                            if (info!!.groupFormed) {
                                Timber.d("A WiFi Group is already formed... remove it now.")
                                wifiP2pManager.removeGroup(this@WifiP2pController.channel, object : WifiP2pManager.ActionListener {
                                    override fun onSuccess() {
                                        Timber.d("Sent remove group request...")
                                    }
                                    override fun onFailure(reason: Int) {
                                        Timber.w("Can't remove current group reason: $reason .")
                                    }

                                })
                            } else {
                                Timber.d("No formed group. Continue.")
                            }
                        }
                    })
        }
    }

    override fun registerForUpdates(wifiP2pCallback: WifiP2pListener, listener: StateListener?) {
        callback = wifiP2pCallback
        // The channel must exist before the receiver and discovery start, since startPeerDiscovery
        // and the peers branch both need it.
        channel = wifiP2pManager.initialize(context, Looper.getMainLooper(), ChannelDisconnectListener)
        context.registerReceiver(stateReceiver, intentFilter)
        startPeerDiscovery(listener)
    }

    override fun unregisterFromUpdates(listener: StateListener?) {
        callback = null
        // Unregistering a receiver that is not registered throws, so this must follow a matching
        // registerForUpdates.
        context.unregisterReceiver(stateReceiver)
        stopPeerDiscovery(listener)
    }

    inner class WifiStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, dataIntent: Intent?) {
            when (dataIntent?.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // The default of -1 marks a missing extra; like any unknown state, it reaches
                    // the else branch, which returns without logging.
                    val state = dataIntent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    Timber.d(when (state) {
                        WifiP2pManager.WIFI_P2P_STATE_ENABLED -> "WifiP2P Enabled."
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED -> "WifiP2P Disabled."
                        else -> return
                    })
                }
                UiExtensions.getDiscoveryStateChangeAction() -> {
                    // Discovery state broadcasts and their extras begin with Jelly Bean, so older
                    // releases return here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
                    val state = dataIntent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1)
                    Timber.d(when (state) {
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED -> "WifiP2P discovery started..."
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED -> "WifiP2P discovery stopped..."
                        else -> return
                    })
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    channel?.let {
                        // Peers are fetched asynchronously, and the callback is looked up only
                        // when they arrive.
                        wifiP2pManager.requestPeers(it, object : WifiP2pManager.PeerListListener {
                            override fun onPeersAvailable(peers: WifiP2pDeviceList?) {
                                callback?.onPeersAvailable(peers!!.deviceList)
                            }
                        })
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    // Broadcasts with no device extra are ignored rather than passed to the
                    // callback.
                    val device: WifiP2pDevice? = dataIntent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)

                    device?.let {
                        callback?.onDeviceChanged(it)
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val info: WifiP2pInfo? = dataIntent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    val networkInfo = dataIntent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    Timber.d("Connection changed -> {${networkInfo?.state?.toString() ?: "no_state"}}...")
                    // Connection info is forwarded only while the P2P network is connected;
                    // disconnects are logged but not reported.
                    if (networkInfo != null && networkInfo.isConnected) {
                        info?.let {
                            callback?.onInfoAvailable(it)
                        }
                    }
                }
            }
        }
    }

}
