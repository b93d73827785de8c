/*
 * Builds a ContactRestoreOps by handing a Context, a FileRepository, an AccountAssigner and a
 * ContactGroupsSource to RestoreModule.provideContactRestorer. All four providers are read on each
 * provide call, in that order, before the module runs. The module is called again each time, so no
 * instance is kept. The ContactGroupsSource input is the type DeviceRepositoryFactory yields,
 * which ActivationRepositoryFactory also takes on the backup side.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.AccountAssigner;
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource;
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps;

import javax.inject.Provider;

public final class DeviceStatusRepositoryFactory implements Factory {
  private final RestoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  /**
   * Supplies the AccountAssigner passed third to the module.
   */
  private final Provider<AccountAssigner> storeProvider;

  private final Provider<ContactGroupsSource> deviceProvider;

  public DeviceStatusRepositoryFactory(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<AccountAssigner> storeProvider,
      Provider<ContactGroupsSource> deviceProvider) {
    // These asserts only run with assertions enabled, so a null provider may pass construction and
    // fail in provide instead.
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

  public ContactRestoreOps provide() {
    // A null result from provideContactRestorer ends in a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        module.provideContactRestorer(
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
   * Static counterpart of the constructor, typed as a Factory of ContactRestoreOps.
   */
  public static Factory<ContactRestoreOps> create(
          RestoreModule module,
          Provider<Context> contextProvider,
          Provider<FileRepository> networkProvider,
          Provider<AccountAssigner> storeProvider,
          Provider<ContactGroupsSource> deviceProvider) {
    return new DeviceStatusRepositoryFactory(
        module, contextProvider, networkProvider, storeProvider, deviceProvider);
  }
}
