/*
 * Produces a SettingsItemProvider by calling RepositoryModule2.provideSettingsProvider with a
 * Context, a FileRepository, a SizeProvider, an AudioBackupProvider, an Android AudioManager and a
 * BitmapStore. The providers are stored once at construction and queried again on each provide
 * call. The module therefore builds a new result every time the factory is asked, and nothing is
 * cached here.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.BitmapStore;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class AudioRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  /**
   * StoreFactory in this package yields SizeProvider, the type this slot expects, and it needs no
   * further dependencies.
   */
  private final Provider<SizeProvider> storeProvider;

  /**
   * Supplies the AudioBackupProvider passed fourth to the module.
   */
  private final Provider<AudioBackupProvider> deviceProvider;

  private final Provider<AudioManager> audioManagerProvider;

  /**
   * Supplies the BitmapStore passed last to the module. MediaRepositoryFactory takes the same
   * AudioManager and BitmapStore pair for its restorer.
   */
  private final Provider<BitmapStore> audioUseCaseProvider;

  public AudioRepositoryFactory(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<SizeProvider> storeProvider,
      Provider<AudioBackupProvider> deviceProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<BitmapStore> audioUseCaseProvider) {
    // The asserts run only with assertions enabled, so a null provider may instead fail later
    // inside provide.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert deviceProvider != null;
    this.deviceProvider = deviceProvider;
    assert audioManagerProvider != null;
    this.audioManagerProvider = audioManagerProvider;
    assert audioUseCaseProvider != null;
    this.audioUseCaseProvider = audioUseCaseProvider;
  }

  public SettingsItemProvider provide() {
    // Providers are read left to right in the module's parameter order. A null from
    // provideSettingsProvider makes checkNotNull throw a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        module.provideSettingsProvider(
                contextProvider.get(),
                networkProvider.get(),
                storeProvider.get(),
                deviceProvider.get(),
                audioManagerProvider.get(),
                audioUseCaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Static entry point equivalent to the constructor, typed as a Factory of SettingsItemProvider.
   */
  public static Factory<SettingsItemProvider> create(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<SizeProvider> storeProvider,
      Provider<AudioBackupProvider> deviceProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<BitmapStore> audioUseCaseProvider) {
    return new AudioRepositoryFactory(
        module,
        contextProvider,
        networkProvider,
        storeProvider,
        deviceProvider,
        audioManagerProvider,
        audioUseCaseProvider);
  }
}
