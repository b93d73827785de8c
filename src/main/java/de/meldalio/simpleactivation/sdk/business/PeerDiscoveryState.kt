package de.meldalio.simpleactivation.sdk.business

import android.net.wifi.p2p.WifiP2pDevice
import de.meldalio.simpleactivation.sdk.core.navigation.describeDevice
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import timber.log.Timber

/**
 * This state represents the phase in which the device looks for peers that are available for a
 * connection. Once peers with a matching primary device type are found, the state of the
 * wifiConnector is switched to [ConnectedState]. A sending device additionally triggers
 * [WifiP2pConnector.processFoundDevices] to decide which device will be the data sink.
 */
internal class PeerDiscoveryState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector) {

    override fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {
        super.onPeersAvailable(peers)
        Timber.d("Peers available...")
        for (device in peers) {
            Timber.d("Peer : " + device.describeDevice())
        }
        // Only peers whose primary device type starts with one of the known prefixes are
        // candidates; all others are ignored.
        val waitingDevices = peers.filter { device ->
            val primaryDeviceType = device.primaryDeviceType
            WifiP2pConnector.deviceTypePrefixes().any { primaryDeviceType.startsWith(it) }
        }
        // If no peer matches, the state stays unchanged and waits for the next peer list.
        if(waitingDevices.isNotEmpty()) {
            when (connector.deviceMode) {
                DeviceMode.NONE -> Timber.e("Device is in an invalid state ! None")
                DeviceMode.RECEIVE -> {
                    connector.setState(ConnectedState(connector))
                }
                // Only a sender picks the sink from the matching devices; a receiver just moves to
                // ConnectedState and waits.
                DeviceMode.SEND -> {
                    connector.setState(ConnectedState(connector))
                    connector.processFoundDevices(waitingDevices)
                }
                else -> {
                    // noop
                }
            }
        }
    }
}
