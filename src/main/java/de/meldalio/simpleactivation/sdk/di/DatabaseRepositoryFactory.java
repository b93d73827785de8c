/*
 * Supplies a UriCallback to the Dagger graph by handing the Context from its provider to
 * AppModule.provideMediaScanner on each get() call, with no caching.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;

import javax.inject.Provider;

public final class DatabaseRepositoryFactory implements Factory<UriCallback> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public DatabaseRepositoryFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public UriCallback get() {
    // A null from the module method is rejected here with a NullPointerException rather than being
    // injected.
    return Preconditions.checkNotNull(
        module.provideMediaScanner(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UriCallback> create(AppModule module, Provider<Context> contextProvider) {
    return new DatabaseRepositoryFactory(module, contextProvider);
  }
}
