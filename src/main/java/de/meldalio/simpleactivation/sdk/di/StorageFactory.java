/*
 * Dagger factory that produces a BackupInfoProvider by passing a Context to
 * ServicesModule.provideSystemInfoProvider. The Context is resolved, and the module is called
 * again, on each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider;

import javax.inject.Provider;

public final class StorageFactory implements Factory<BackupInfoProvider> {
  /**
   * A ServicesModule; this factory uses only its provideSystemInfoProvider method.
   */
  private final ServicesModule storageModule;

  private final Provider<Context> contextProvider;

  public StorageFactory(ServicesModule storageModule, Provider<Context> contextProvider) {
    assert storageModule != null;
    this.storageModule = storageModule;
    // The assert is skipped when assertions are disabled, which lets a null provider through to
    // get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public BackupInfoProvider get() {
    // A null return is turned into a NullPointerException with the message given here.
    return Preconditions.checkNotNull(storageModule.provideSystemInfoProvider(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BackupInfoProvider> create(ServicesModule storageModule,
      Provider<Context> contextProvider) {
    return new StorageFactory(storageModule, contextProvider);
  }
}
