/*
 * Obtains a LocalBroadcastManager from AppModule.provideLocalBroadcastManager, feeding it the
 * Context from its provider on every get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalBroadcastManagerFactory implements Factory<LocalBroadcastManager> {
    private final AppModule module;

    private final Provider<Context> contextProvider;

    public LocalBroadcastManagerFactory(AppModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public LocalBroadcastManager get() {
        // Whether the same manager comes back each time is decided by the module. This factory
        // only forwards the Context and turns a null result into NullPointerException.
        return Preconditions.checkNotNull(
                module.provideLocalBroadcastManager(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LocalBroadcastManager> create(AppModule module, Provider<Context> contextProvider) {
        return new LocalBroadcastManagerFactory(module, contextProvider);
    }
}
