/*
 * Contract for the object that drives a Wi-Fi P2P connection through ConnectionState objects. It
 * starts, retries and stops the process, connects to a device or protocol, and exposes the device
 * mode and whether it is initialised.
 */
package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode

interface WifiP2pConnector {
    fun connectToDevice(device: WifiP2pDevice)
    fun processFoundDevices(deviceList: List<WifiP2pDevice>)
    fun connectProtocol(info: WifiP2pInfo)
    val isInitialized: Boolean
    fun setState(state: ConnectionState)
    fun start(callbacks: ConnectionCallback)
    fun retry(callbacks: ConnectionCallback)
    fun stop()
    fun disconnect()
    val deviceMode: DeviceMode

    companion object
    {

        // Builds a new list of the two fixed prefix strings on each call.
        fun deviceTypePrefixes() = listOf(
            "10",
            "000A"
        )


    }
}
