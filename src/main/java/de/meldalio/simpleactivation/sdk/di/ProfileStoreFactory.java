/*
 * Supplies a CallLogPersister by handing the FileRepository from apiClient to
 * RepositoryModule.provideCallLogPersister. get() forwards to provideProfileStore, which reads the
 * provider and calls the module on every call, so no result is kept here.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersister;

import javax.inject.Provider;

public final class ProfileStoreFactory implements Factory<CallLogPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public ProfileStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    // The asserts only run when assertions are enabled; otherwise a null fails later inside get().
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public CallLogPersister get() {
    return provideProfileStore();
  }

  public static Factory<CallLogPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new ProfileStoreFactory(module, apiClient);
  }

  public CallLogPersister provideProfileStore() {
    // If provideCallLogPersister returns null, checkNotNull throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.provideCallLogPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
