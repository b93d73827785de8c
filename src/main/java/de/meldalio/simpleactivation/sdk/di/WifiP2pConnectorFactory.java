/*
 * Creates a WifiP2pConnector through ConnectivityModule.provideConnectionManager. It supplies a
 * Context, AppSettings, WifiP2pConnectionCallbacks, EventBus and WifiP2pBridge, all fetched from
 * providers on each get(). Two of those inputs, the callbacks and the bridge, are the types that
 * BusinessServiceFactory and WifiP2pFactory produce. create only forwards to the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

public final class WifiP2pConnectorFactory implements Factory<WifiP2pConnector> {
    private final ConnectivityModule module;

    /**
     * Filled from the constructor parameter vctx.
     */
    private final Provider<Context> contextProvider;

    private final Provider<AppSettings> settingsProvider;

    /**
     * Supplies the callbacks object, passed third, between AppSettings and EventBus.
     */
    private final Provider<WifiP2pConnectionCallbacks> callbacksProvider;

    private final Provider<EventBus> busProvider;

    /**
     * Supplies the WifiP2pBridge, the final argument to provideConnectionManager.
     */
    private final Provider<WifiP2pBridge> bridgeProvider;

    public WifiP2pConnectorFactory(
            ConnectivityModule module,
            Provider<Context> vctx,
            Provider<AppSettings> settingsProvider,
            Provider<WifiP2pConnectionCallbacks> callbacksProvider,
            Provider<EventBus> busProvider,
            Provider<WifiP2pBridge> bridgeProvider
    ) {
        // The asserts are checked only when the JVM enables assertions; otherwise a null provider
        // surfaces as a NullPointerException in get().
        assert module != null;
        this.module = module;
        assert vctx != null;
        this.contextProvider = vctx;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert callbacksProvider != null;
        this.callbacksProvider = callbacksProvider;
        assert busProvider != null;
        this.busProvider = busProvider;
        assert bridgeProvider != null;
        this.bridgeProvider = bridgeProvider;
    }

    @Override
    public WifiP2pConnector get() {
        // Providers are called in argument order, so an exception from one skips the rest. A null
        // connector from the module throws NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.provideConnectionManager(
                        contextProvider.get(),
                        settingsProvider.get(),
                        callbacksProvider.get(),
                        busProvider.get(),
                        bridgeProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<WifiP2pConnector> create(
            ConnectivityModule module,
            Provider<Context> vctx,
            Provider<AppSettings> settingsProvider,
            Provider<WifiP2pConnectionCallbacks> callbacksProvider,
            Provider<EventBus> busProvider,
            Provider<WifiP2pBridge> bridgeProvider) {
        return new WifiP2pConnectorFactory(module, vctx, settingsProvider, callbacksProvider, busProvider, bridgeProvider);
    }
}
