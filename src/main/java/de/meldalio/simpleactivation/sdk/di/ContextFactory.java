/*
 * Exposes the Context returned by AppModule.getAppContext as a Factory. It calls the module on
 * every get() and throws NullPointerException if the module returns null.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
    private final AppModule module;

    public ContextFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNull(
                module.getAppContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Context> create(AppModule module) {
        return new ContextFactory(module);
    }
}
