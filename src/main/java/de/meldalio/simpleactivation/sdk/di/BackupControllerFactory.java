/*
 * Dagger factory that builds a BackupController by calling ServicesModule.provideBackupRepository
 * with a Context and an AppSettings, both taken from providers when get() runs. The constructor
 * only stores the module and the providers. Each get() makes a new module call, and a null result
 * becomes a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class BackupControllerFactory implements Factory<BackupController> {
  /**
   * A ServicesModule held under the name storageModule; it performs the construction in get().
   */
  private final ServicesModule storageModule;

  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> repositoryProvider;

  public BackupControllerFactory(ServicesModule storageModule, Provider<Context> contextProvider,
      Provider<AppSettings> repositoryProvider) {
    // These asserts take effect only when assertions are enabled at runtime.
    assert storageModule != null;
    this.storageModule = storageModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BackupController get() {
    // The Context is resolved before the AppSettings, matching the module method's parameter
    // order. If the module returns null, checkNotNull throws instead of passing null on.
    return Preconditions.checkNotNull(storageModule.provideBackupRepository(contextProvider.get(), repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BackupController> create(ServicesModule storageModule,
      Provider<Context> contextProvider, Provider<AppSettings> repositoryProvider) {
    return new BackupControllerFactory(storageModule, contextProvider, repositoryProvider);
  }
}
