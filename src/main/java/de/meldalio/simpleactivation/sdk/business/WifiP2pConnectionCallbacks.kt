/*
 * Callbacks for Wi-Fi P2P connection start, available info, loss and failure.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pInfo

interface WifiP2pConnectionCallbacks {

    fun onConnectionStarted()

    fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo)

    fun onConnectionLost()

    fun onConnectionFailed()
}
