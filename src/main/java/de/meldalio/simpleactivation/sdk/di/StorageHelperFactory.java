/*
 * Yields a StatusCallback by handing the Context from its provider to
 * AppModule.providePlatformInfo each time get() is called; no result is cached.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.StatusCallback;

import javax.inject.Provider;

public final class StorageHelperFactory implements Factory<StatusCallback> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public StorageHelperFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public StatusCallback get() {
    // A null from the module method is not injected but raises a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(
        module.providePlatformInfo(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StatusCallback> create(AppModule module, Provider<Context> contextProvider) {
    return new StorageHelperFactory(module, contextProvider);
  }
}
