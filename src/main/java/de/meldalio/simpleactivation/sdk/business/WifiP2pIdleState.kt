/*
 * Transient state that hands the connector to WifiP2pDisconnectState as soon as it is entered.
 */
package de.meldalio.simpleactivation.sdk.business

internal class WifiP2pIdleState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector) {

    override fun onEntered() {
        super.onEntered()
        connector.setState(WifiP2pDisconnectState(connector))
    }
}
