/*
 * Connection state that disconnects the connector whenever a connection is reported, after the
 * base handling runs.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pInfo

internal class WifiP2pDisconnectState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector) {

    override fun onConnectedTo(wifiP2pInfo: WifiP2pInfo) {
        super.onConnectedTo(wifiP2pInfo)
        connector.disconnect()
    }
}
