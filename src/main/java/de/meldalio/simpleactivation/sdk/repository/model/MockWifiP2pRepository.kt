/*
 * Serves as a placeholder Wifi P2P bridge. Each of its four operations throws
 * UnsupportedOperationException, so callers cannot route registration, connection or disconnection
 * through it.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.repository.StateListener
import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge
import de.meldalio.simpleactivation.sdk.repository.WifiP2pListener

/**
 * Mock Wifi P2P repository; none of its operations are implemented.
 */
class MockWifiP2pRepository : WifiP2pBridge {

    /**
     * Throws before storing anything, so no listener is ever held here.
     */
    override fun registerForUpdates(wifiP2pCallback: WifiP2pListener, listener: StateListener?) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun unregisterFromUpdates(listener: StateListener?) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun connectToDevice(deviceAddress: String, listener: StateListener?) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun disconnectFromGroup(listener: StateListener?) {
        throw UnsupportedOperationException("not implemented")
    }

}
