/*
 * Supplies a ContactPersister by giving the FileRepository from apiClient to
 * RepositoryModule.provideContactPersister. Every get() goes through provideConfigStore, which
 * reads the provider and calls the module again, with no caching in between.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersister;

import javax.inject.Provider;

public final class ConfigStoreFactory implements Factory<ContactPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public ConfigStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public ContactPersister get() {
    return provideConfigStore();
  }

  public static Factory<ContactPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new ConfigStoreFactory(module, apiClient);
  }

  public ContactPersister provideConfigStore() {
    // A null from the module is rejected here with a NullPointerException rather than passed on to
    // the caller.
    return Preconditions.checkNotNull(module.provideContactPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
