/*
 * Supplies a ZipParamsConfigurer from ServicesModule.provideBackupEncrypter, whose only input is
 * AppSettings, held here in the field repositoryProvider. The settings are fetched on each
 * provide() call, and get() forwards there.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesZipParamsConfigurerFactory implements Factory {
  private final ServicesModule module;

  private final Provider<AppSettings> repositoryProvider;

  public ProvidesZipParamsConfigurerFactory(ServicesModule module,
      Provider<AppSettings> repositoryProvider) {
    assert module != null;
    this.module = module;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public ZipParamsConfigurer provide() {
    // A null ZipParamsConfigurer from the module is rejected with NullPointerException, so callers
    // of provide() or get() never receive null.
    return Preconditions.checkNotNull(
        module.provideBackupEncrypter(repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ZipParamsConfigurer> create(ServicesModule module,
      Provider<AppSettings> repositoryProvider) {
    return new ProvidesZipParamsConfigurerFactory(module, repositoryProvider);
  }
}
