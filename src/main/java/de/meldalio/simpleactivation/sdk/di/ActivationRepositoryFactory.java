/*
 * Builds a BackupContactProvider for Dagger by passing a Context, a FileRepository, a SizeProvider
 * and a ContactGroupsSource to RepositoryModule2.provideContactProvider. The module and the four
 * providers are fixed at construction, through the constructor or create. Every get or provide
 * call pulls new values from the providers and invokes the module again, so the factory keeps no
 * built instance of its own.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class ActivationRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  /**
   * Supplies the SizeProvider passed third to the module; StoreFactory in this package yields this
   * type.
   */
  private final Provider<SizeProvider> storeProvider;

  private final Provider<ContactGroupsSource> deviceProvider;

  public ActivationRepositoryFactory(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<SizeProvider> storeProvider,
      Provider<ContactGroupsSource> deviceProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, when provide calls get on it.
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
  }

  public BackupContactProvider provide() {
    // Java evaluates the arguments left to right, so the providers are asked in the order context,
    // network, store, device. A null from the module makes checkNotNull throw a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideContactProvider(
                contextProvider.get(),
                networkProvider.get(),
                storeProvider.get(),
                deviceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Static counterpart of the constructor, returning the new instance typed as a Factory of
   * BackupContactProvider.
   */
  public static Factory<BackupContactProvider> create(
          RepositoryModule2 module,
          Provider<Context> contextProvider,
          Provider<FileRepository> networkProvider,
          Provider<SizeProvider> storeProvider,
          Provider<ContactGroupsSource> deviceProvider) {
    return new ActivationRepositoryFactory(
        module, contextProvider, networkProvider, storeProvider, deviceProvider);
  }
}
