/*
 * Assembles the Wi-Fi P2P layer. The platform WifiP2pManager is wrapped in a WifiP2pController,
 * and the connection manager uses that controller together with the WifiP2pConnectionCallbacks
 * bound in BusinessModule2. A separate state monitor is handed those same callbacks.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.StatusCallback
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionManager
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.WifiP2pStateMonitor
import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge
import de.meldalio.simpleactivation.sdk.repository.WifiP2pController
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import javax.inject.Singleton

class ConnectivityModule {

    /**
     * The bridge argument is the WifiP2pController built below, and the EventBus is passed in as
     * rxBus.
     */
    @Singleton
    fun provideConnectionManager(
        context: Context,
        preferences: AppSettings,
        commProtocolBridge: WifiP2pConnectionCallbacks,
        bus: EventBus,
        wifiP2pBridge: WifiP2pBridge
    ): WifiP2pConnector = WifiP2pConnectionManager(
        context = context,
        preferences = preferences,
        commProtocolBridge = commProtocolBridge,
        rxBus = bus,
        wifiP2pBridge = wifiP2pBridge
    )

    /**
     * Needs only Context and the callbacks. With singleton scope, it receives the same
     * DataServiceRouter instance as the connection manager.
     */
    @Singleton
    fun provideProtocolHandler(
        context: Context,
        commProtocolBridge: WifiP2pConnectionCallbacks,
    ): StatusCallback = WifiP2pStateMonitor(
        context = context,
        commProtocolBridge = commProtocolBridge,
    )

    /**
     * Requires the platform WifiP2pManager as an input, which this module does not create itself.
     */
    @Singleton
    fun provideWifiP2pBridge(
        context: Context,
        wifiP2pManager: WifiP2pManager
    ): WifiP2pBridge = WifiP2pController(
        context = context,
        wifiP2pManager = wifiP2pManager
    )
}
