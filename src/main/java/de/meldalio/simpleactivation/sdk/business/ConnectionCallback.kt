/*
 * Receives discovery and connection outcomes: several peers found, connected, or timed out.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pDevice

interface ConnectionCallback {
    fun onDevicesFound(deviceList: List<WifiP2pDevice>)
    fun onConnected()
    fun onTimeout()
}
