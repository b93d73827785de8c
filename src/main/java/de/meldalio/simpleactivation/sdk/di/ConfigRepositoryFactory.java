/*
 * Supplies an ImageBackupProvider by passing the Context from its single provider to
 * RepositoryModule2.provideImageProvider each time get or provide is called.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider;

import javax.inject.Provider;

public final class ConfigRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  public ConfigRepositoryFactory(RepositoryModule2 module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public ImageBackupProvider provide() {
    // A null from the module becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideImageProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor; the result fits the image slot of AggregateRepositoryFactory.
   */
  public static Factory<ImageBackupProvider> create(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    return new ConfigRepositoryFactory(module, contextProvider);
  }
}
