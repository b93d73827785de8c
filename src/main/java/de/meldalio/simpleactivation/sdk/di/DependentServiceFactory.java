/*
 * Produces a FileCleaner by combining three other graph objects, a FileRepository, a UriCallback
 * and a BackupListener, through AppModule.provideStorageScanner. Each get() call pulls a fresh
 * value from every provider, so whether those inputs are shared depends on how their providers are
 * scoped, not on this class.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;

import javax.inject.Provider;

public final class DependentServiceFactory implements Factory<FileCleaner> {
  private final AppModule module;

  /**
   * Despite its name, this field supplies the FileRepository, the first argument to the module
   * method.
   */
  private final Provider<FileRepository> deviceInfoProvider;

  private final Provider<UriCallback> settingsRepositoryProvider;

  private final Provider<BackupListener> activationServiceProvider;

  public DependentServiceFactory(
      AppModule module,
      Provider<FileRepository> deviceInfoProvider,
      Provider<UriCallback> settingsRepositoryProvider,
      Provider<BackupListener> activationServiceProvider) {
    assert module != null;
    this.module = module;
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;
    assert settingsRepositoryProvider != null;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    assert activationServiceProvider != null;
    this.activationServiceProvider = activationServiceProvider;
  }

  @Override
  public FileCleaner get() {
    // Providers are queried in argument order: FileRepository, then UriCallback, then
    // BackupListener. If any of them throws, the later ones are not called and no FileCleaner is
    // built.
    return Preconditions.checkNotNull(
        module.provideStorageScanner(
            deviceInfoProvider.get(), settingsRepositoryProvider.get(), activationServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FileCleaner> create(
      AppModule module,
      Provider<FileRepository> deviceInfoProvider,
      Provider<UriCallback> settingsRepositoryProvider,
      Provider<BackupListener> activationServiceProvider) {
    return new DependentServiceFactory(
        module, deviceInfoProvider, settingsRepositoryProvider, activationServiceProvider);
  }
}
