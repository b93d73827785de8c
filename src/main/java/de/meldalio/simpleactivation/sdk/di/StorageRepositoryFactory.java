/*
 * Supplies a SelectionGrouper by passing the Context from its single provider to
 * RepositoryModule2.provideStorageRepository each time get or provide runs, with nothing cached.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;

import javax.inject.Provider;

public final class StorageRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  public StorageRepositoryFactory(RepositoryModule2 module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public SelectionGrouper provide() {
    // checkNotNull turns a null module result into a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideStorageRepository(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor, typed as a Factory of SelectionGrouper.
   */
  public static Factory<SelectionGrouper> create(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    return new StorageRepositoryFactory(module, contextProvider);
  }
}
