/*
 * Simulates a Wifi Direct connection without real hardware. start spawns a thread that waits one
 * second, marks the connector initialized and moves it to the disconnect state. That thread then
 * reports the connection to the callback passed to start and hands the protocol bridge a
 * WifiP2pInfo flagged as group owner. setState notifies the callback field for some states before
 * storing the new one. Only start, stop, setState and deviceMode do real work; the discovery,
 * connect and retry methods throw.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import de.meldalio.simpleactivation.sdk.business.ConnectionCallback
import de.meldalio.simpleactivation.sdk.business.ConnectionState
import de.meldalio.simpleactivation.sdk.business.IdleState
import de.meldalio.simpleactivation.sdk.business.WifiP2pAvailableState
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.WifiP2pDisconnectState
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import timber.log.Timber

/**
 * Mock Wifi P2P connector that simulates a successful connection without real Wifi Direct access.
 */
@Suppress("DEPRECATION")
internal class MockWifiConnector(
    val preferences: AppSettings,
    val commProtocolBridge: WifiP2pConnectionCallbacks
) : WifiP2pConnector {
    private var initialized = false
    /**
     * Starts as the available state; start later replaces it with the disconnect state.
     */
    private var state: ConnectionState =
        WifiP2pAvailableState(this)
    /**
     * Separate from the callback passed to start, which never assigns it. setState only notifies
     * this field and skips the notification while it is null.
     */
    var callback: ConnectionCallback? = null

    override val isInitialized get() = initialized

    /**
     * Simulates a connection: after a short delay marks the connector as initialized,
     * notifies the callback and passes group owner info to the protocol bridge.
     */
    @Suppress("DEPRECATION")
    override fun start(callback: ConnectionCallback) {
        Timber.d("Connecting via MockWifiConnector...")

        // The background thread keeps start non-blocking. Everything below runs on that thread
        // after the sleep, not on the caller's thread.
        Thread {
            Thread.sleep(1000)

            initialized = true
            // Through setState this also calls onConnected on the callback field, if set, before
            // the start callback is notified below.
            setState(WifiP2pDisconnectState(this))
            Timber.d("Connected via MockWifiConnector.")
            callback.onConnected()

            commProtocolBridge.onConnectionInfoAvailable(
                WifiP2pInfo().apply {
                    isGroupOwner = true
                }
            )

        }.start()


    }

    override fun stop() {
        Timber.d("Stop MockWifiConnector.")
        initialized = false
    }

    fun getState(): ConnectionState {
        return state
    }

    override fun setState(value: ConnectionState) {
        // A disconnect state maps to onConnected and an idle state to onTimeout; any other state
        // is stored without a notification.
        when (value) {
            is WifiP2pDisconnectState -> {
                callback?.onConnected()
            }
            is IdleState -> {
                callback?.onTimeout()
            }
        }

        state = value
        Timber.d("Transitioned to ${state.javaClass.simpleName}")
    }

    override fun processFoundDevices(devices: List<WifiP2pDevice>) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun connectToDevice(device: WifiP2pDevice) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun connectProtocol(wifiP2pInfo: WifiP2pInfo) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun disconnect() {

    }

    override fun retry(callback: ConnectionCallback) {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * Recomputed from the settings on each read, so a changed preference takes effect without
     * recreating the connector.
     */
    override val deviceMode: DeviceMode get() {
        return DeviceMode.getDeviceMode(preferences)
    }

}
