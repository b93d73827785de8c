/*
 * Supplies WifiP2pConnectionCallbacks by handing a Context and an AppSettings to
 * BusinessModule2.provideCommProtocolBridge and rejecting a null result. Both values are fetched
 * from their providers again on each get(). create is a plain forward to the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

public final class BusinessServiceFactory implements Factory<WifiP2pConnectionCallbacks> {
    private final BusinessModule2 module;

    private final Provider<Context> contextProvider;

    /**
     * Supplies the AppSettings that is passed second to provideCommProtocolBridge.
     */
    private final Provider<AppSettings> repositoryProvider;

    public BusinessServiceFactory(
            BusinessModule2 module,
            Provider<Context> contextProvider,
            Provider<AppSettings> repositoryProvider) {
        // These asserts run only with assertions enabled; without them a null provider fails
        // later, when get() dereferences it.
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public WifiP2pConnectionCallbacks get() {
        // Context is requested before AppSettings. A null from the module throws
        // NullPointerException with the message below instead of being returned.
        return Preconditions.checkNotNull(
                module.provideCommProtocolBridge(contextProvider.get(), repositoryProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<WifiP2pConnectionCallbacks> create(
            BusinessModule2 module,
            Provider<Context> contextProvider,
            Provider<AppSettings> repositoryProvider) {
        return new BusinessServiceFactory(module, contextProvider, repositoryProvider);
    }
}
