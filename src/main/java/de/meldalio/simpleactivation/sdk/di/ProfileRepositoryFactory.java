/*
 * Builds an SmsProvider from a Context and a SizeProvider via
 * RepositoryModule2.provideSmsProvider, reading both providers again on every call.
 * SettingsRepositoryFactory takes the same pair for its BackupCallProvider.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;

import javax.inject.Provider;

public final class ProfileRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  /**
   * StoreFactory yields the SizeProvider type expected here.
   */
  private final Provider<SizeProvider> storeProvider;

  public ProfileRepositoryFactory(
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

  public SmsProvider provide() {
    // Context is read before the SizeProvider. A null from the module throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideSmsProvider(contextProvider.get(), storeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor, typed as a Factory of SmsProvider.
   */
  public static Factory<SmsProvider> create(
          RepositoryModule2 module,
          Provider<Context> contextProvider,
          Provider<SizeProvider> storeProvider) {
    return new ProfileRepositoryFactory(module, contextProvider, storeProvider);
  }
}
