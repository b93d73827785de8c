/*
 * Binds the Wi-Fi P2P connector and state monitor, each built around the shared
 * connection-callback bridge.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.StatusCallback
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.WifiP2pStateMonitor
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.MockWifiConnector

import javax.inject.Singleton

/**
 * Both bindings wrap the single WifiP2pConnectionCallbacks from TransferModule. AppManagerImpl
 * receives both the connector and the state monitor.
 */
@Module
class WifiModule {
    /**
     * MockWifiConnector is bound as WifiP2pConnector and also reads AppSettings.
     */
    @Singleton
    @Provides
    fun provideWifiConnector(
        preferences: AppSettings,
        commProtocolBridge: WifiP2pConnectionCallbacks
    ): WifiP2pConnector {
        return MockWifiConnector(
            preferences,
            commProtocolBridge
        )
    }

    /**
     * WifiP2pStateMonitor becomes the StatusCallback; unlike the connector, it takes the Context
     * rather than AppSettings.
     */
    @Singleton
    @Provides
    fun provideWifiStateRepository(
        context: Context,
        commProtocolBridge: WifiP2pConnectionCallbacks
    ): StatusCallback {
        return WifiP2pStateMonitor(
            context,
            commProtocolBridge
        )
    }
}
