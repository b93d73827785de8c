/*
 * Supplies a SettingsPersister by passing the FileRepository from apiClient to
 * RepositoryModule.provideSettingsPersister. provideSimStore does the work on every get(), reading
 * the provider and calling the module each time, so this class holds no instance.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister;

import javax.inject.Provider;

public final class SimStoreFactory implements Factory<SettingsPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public SimStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public SettingsPersister get() {
    return provideSimStore();
  }

  public static Factory<SettingsPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new SimStoreFactory(module, apiClient);
  }

  public SettingsPersister provideSimStore() {
    // A null from the module raises NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(module.provideSettingsPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
