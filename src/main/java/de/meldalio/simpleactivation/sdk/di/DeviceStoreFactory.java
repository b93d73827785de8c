/*
 * Supplies a CalendarPersister by passing the FileRepository from apiClient to
 * RepositoryModule.provideCalendarPersister. The factory stores only the module and the provider;
 * get() delegates to provideDeviceStore, which calls both again every time.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersister;

import javax.inject.Provider;

public final class DeviceStoreFactory implements Factory<CalendarPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public DeviceStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public CalendarPersister get() {
    return provideDeviceStore();
  }

  public static Factory<CalendarPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new DeviceStoreFactory(module, apiClient);
  }

  public CalendarPersister provideDeviceStore() {
    // Any null returned by the module ends in a NullPointerException with this message instead of
    // reaching the caller.
    return Preconditions.checkNotNull(module.provideCalendarPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
