/*
 * Supplies a ZipPasswordApplier from ServicesModule.provideBackupDecrypter, handing it the
 * AppSettings held by repositoryProvider. Nothing is resolved at construction; the settings are
 * fetched each time provide() runs, whether it is called directly or through get().
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesZipPasswordApplierFactory implements Factory {
  private final ServicesModule module;

  private final Provider<AppSettings> repositoryProvider;

  public ProvidesZipPasswordApplierFactory(ServicesModule module,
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

  public ZipPasswordApplier provide() {
    // If the module returns null, checkNotNull throws NullPointerException with the message below,
    // so provide() never returns null.
    return Preconditions.checkNotNull(
        module.provideBackupDecrypter(repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ZipPasswordApplier> create(ServicesModule module,
      Provider<AppSettings> repositoryProvider) {
    return new ProvidesZipPasswordApplierFactory(module, repositoryProvider);
  }
}
