/*
 * Connection state in which this device's own Wi-Fi P2P status decides the next step. An AVAILABLE
 * device moves the connector into PeerDiscoveryState, and any connection reported in this state is
 * torn down.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo

import timber.log.Timber

internal class WifiP2pAvailableState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector) {

    override fun onThisDeviceChanged(wifiP2pDevice: WifiP2pDevice) {
        super.onThisDeviceChanged(wifiP2pDevice)
        // Statuses other than AVAILABLE and CONNECTED fall through with no action; CONNECTED only
        // logs and keeps this state.
        when {
            wifiP2pDevice.status == WifiP2pDevice.AVAILABLE -> {
                Timber.d("Device became available.")
                connector.setState(PeerDiscoveryState(connector))
            }
            wifiP2pDevice.status == WifiP2pDevice.CONNECTED -> {
                Timber.d("Device already connected")
            }
        }
    }

    override fun onConnectedTo(wifiP2pInfo: WifiP2pInfo) {
        super.onConnectedTo(wifiP2pInfo)
        connector.disconnect()
    }
}
