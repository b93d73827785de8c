/*
 * Provides a StatusCallback by passing a Context and a WifiP2pConnectionCallbacks to
 * ConnectivityModule.provideProtocolHandler on each get(). The callbacks type is the one
 * BusinessServiceFactory produces.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.StatusCallback;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;

public final class StatusCallbackFactory implements Factory<StatusCallback> {
    private final ConnectivityModule module;

    private final Provider<Context> contextProvider;

    /**
     * Supplies the WifiP2pConnectionCallbacks, passed second to provideProtocolHandler.
     */
    private final Provider<WifiP2pConnectionCallbacks> callbacksProvider;

    public StatusCallbackFactory(
            ConnectivityModule module,
            Provider<Context> contextProvider,
            Provider<WifiP2pConnectionCallbacks> callbacksProvider) {
        // The asserts only run with assertions enabled, so a null provider otherwise fails later
        // in get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert callbacksProvider != null;
        this.callbacksProvider = callbacksProvider;
    }

    @Override
    public StatusCallback get() {
        // Context is fetched before the callbacks. A null handler from the module throws
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.provideProtocolHandler(contextProvider.get(), callbacksProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<StatusCallback> create(
            ConnectivityModule module,
            Provider<Context> contextProvider,
            Provider<WifiP2pConnectionCallbacks> callbacksProvider) {
        return new StatusCallbackFactory(module, contextProvider, callbacksProvider);
    }
}
