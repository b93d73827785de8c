/*
 * Produces a SettingsBatchRestorer through RestoreModule.provideSettingsRestorer. It feeds the
 * module a Context, a FileRepository, a BackupListener, a UriCallback, an Android AudioManager and
 * a BitmapStore. The six providers are fixed at construction and read again on each provide call,
 * so every call yields a fresh module result. The AudioManager and BitmapStore pair matches the
 * one AudioRepositoryFactory passes to RepositoryModule2 for the SettingsItemProvider.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;

import javax.inject.Provider;

public final class MediaRepositoryFactory implements Factory {
  private final RestoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  private final Provider<BackupListener> useCaseProvider;

  /**
   * Supplies the UriCallback passed fourth to the module.
   */
  private final Provider<UriCallback> cacheProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<BitmapStore> audioUseCaseProvider;

  public MediaRepositoryFactory(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider,
      Provider<UriCallback> cacheProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<BitmapStore> audioUseCaseProvider) {
    // Asserts guard the arguments only when assertions are enabled at run time.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert useCaseProvider != null;
    this.useCaseProvider = useCaseProvider;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert audioManagerProvider != null;
    this.audioManagerProvider = audioManagerProvider;
    assert audioUseCaseProvider != null;
    this.audioUseCaseProvider = audioUseCaseProvider;
  }

  public SettingsBatchRestorer provide() {
    // Arguments are evaluated left to right, so a provider that throws stops the later ones from
    // being read. A null from the module throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideSettingsRestorer(
                contextProvider.get(),
                networkProvider.get(),
                useCaseProvider.get(),
                cacheProvider.get(),
                audioManagerProvider.get(),
                audioUseCaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Takes the same seven arguments as the constructor and returns the factory typed as a Factory
   * of SettingsBatchRestorer.
   */
  public static Factory<SettingsBatchRestorer> create(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider,
      Provider<UriCallback> cacheProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<BitmapStore> audioUseCaseProvider) {
    return new MediaRepositoryFactory(
        module,
        contextProvider,
        networkProvider,
        useCaseProvider,
        cacheProvider,
        audioManagerProvider,
        audioUseCaseProvider);
  }
}
