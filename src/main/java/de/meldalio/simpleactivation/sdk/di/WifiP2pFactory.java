/*
 * Produces a WifiP2pBridge on every get(). It hands a Context and the platform WifiP2pManager,
 * both taken from their providers, to ConnectivityModule.provideWifiP2pBridge.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge;

public final class WifiP2pFactory implements Factory<WifiP2pBridge> {
    private final ConnectivityModule module;

    private final Provider<Context> contextProvider;

    /**
     * Supplies the Android WifiP2pManager, passed second.
     */
    private final Provider<WifiP2pManager> managerProvider;

    public WifiP2pFactory(
            ConnectivityModule module,
            Provider<Context> contextProvider,
            Provider<WifiP2pManager> managerProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert managerProvider != null;
        this.managerProvider = managerProvider;
    }

    @Override
    public WifiP2pBridge get() {
        // Context is requested before WifiP2pManager. A null bridge from the module ends in a
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.provideWifiP2pBridge(contextProvider.get(), managerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<WifiP2pBridge> create(
            ConnectivityModule module,
            Provider<Context> contextProvider,
            Provider<WifiP2pManager> managerProvider) {
        return new WifiP2pFactory(module, contextProvider, managerProvider);
    }
}
