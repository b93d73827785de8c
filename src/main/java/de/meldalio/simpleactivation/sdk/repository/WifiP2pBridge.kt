package de.meldalio.simpleactivation.sdk.repository

/**
 * Wi-Fi Direct operations of the platform. The StateListener, when given, hears whether the
 * underlying request was accepted.
 */
interface WifiP2pBridge {

    /** Starts receiving P2P broadcasts into wifiP2pCallback and starts peer discovery. */
    fun registerForUpdates(wifiP2pCallback: WifiP2pListener, listener: StateListener? = null)

    /** Stops receiving P2P broadcasts and stops peer discovery. */
    fun unregisterFromUpdates(listener: StateListener? = null)

    fun connectToDevice(deviceAddress: String, listener: StateListener? = null)

    /** Leaves the current P2P group, if one is formed. */
    fun disconnectFromGroup(listener: StateListener? = null)
}
