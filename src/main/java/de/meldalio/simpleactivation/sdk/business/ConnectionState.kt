/*
 * Base state of the connection state machine. It holds its connector and offers hooks for entry,
 * connection info, peers and own-device changes; every hook is empty except the one that stores
 * the latest own device.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo

abstract class ConnectionState constructor(private val wifiConnector: WifiP2pConnector) {
    private var thisDevice: WifiP2pDevice? = null

    val connector: WifiP2pConnector
        get() = wifiConnector

    open fun onEntered() {
    }

    open fun onConnectedTo(info: WifiP2pInfo) {

    }

    open fun onThisDeviceChanged(device: WifiP2pDevice) {
        thisDevice = device
    }

    open fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {

    }
}
