package de.meldalio.simpleactivation.sdk.repository

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo

/**
 * Callbacks delivering Wi-Fi P2P peer collections, connection info and device updates to a
 * listener.
 */
interface WifiP2pListener {

    fun onPeersAvailable(peers: Collection<WifiP2pDevice>)

    fun onInfoAvailable(info: WifiP2pInfo)

    fun onDeviceChanged(device: WifiP2pDevice)

}
