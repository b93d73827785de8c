/*
 * Connection state that reacts to a reported connection by switching the connector back to idle
 * and starting the protocol with the connection info.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pInfo

internal class ConnectedState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector) {

    override fun onConnectedTo(wifiP2pInfo: WifiP2pInfo) {
        super.onConnectedTo(wifiP2pInfo)
        // The state is replaced before connectProtocol runs, so the connector is already idle
        // while the protocol starts.
        connector.setState(WifiP2pIdleState(connector))
        connector.connectProtocol(wifiP2pInfo)
    }
}
