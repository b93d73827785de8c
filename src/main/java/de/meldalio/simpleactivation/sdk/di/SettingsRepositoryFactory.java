/*
 * Builds a BackupCallProvider by passing a Context and a SizeProvider to
 * RepositoryModule2.provideCallLogProvider, resolving both providers again on each get or provide.
 * The result type fills the call-log slot of AggregateRepositoryFactory.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class SettingsRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  /**
   * StoreFactory yields the SizeProvider type this slot expects.
   */
  private final Provider<SizeProvider> storeProvider;

  public SettingsRepositoryFactory(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<SizeProvider> storeProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
  }

  public BackupCallProvider provide() {
    // A null module result throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideCallLogProvider(contextProvider.get(), storeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor, typed as a Factory of BackupCallProvider.
   */
  public static Factory<BackupCallProvider> create(
          RepositoryModule2 module,
          Provider<Context> contextProvider,
          Provider<SizeProvider> storeProvider) {
    return new SettingsRepositoryFactory(module, contextProvider, storeProvider);
  }
}
