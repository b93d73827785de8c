/*
 * Supplies an SmsPersister by giving the FileRepository from apiClient to
 * RepositoryModule.provideSmsPersister. Each get() calls provideTokenStore, which asks the
 * provider and the module again, so nothing is reused by this class.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister;

import javax.inject.Provider;

public final class TokenStoreFactory implements Factory<SmsPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public TokenStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public SmsPersister get() {
    return provideTokenStore();
  }

  public static Factory<SmsPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new TokenStoreFactory(module, apiClient);
  }

  public SmsPersister provideTokenStore() {
    // checkNotNull turns a null from the module into a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideSmsPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
