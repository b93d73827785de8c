/*
 * Dagger factory that produces a CloudRepository by passing a CloudEndpoint to
 * RetrofitModule.provideCloudRepository. It forms the last step of a chain in this package: an API
 * URL String, then Retrofit, then CloudEndpoint (see RepositoryFactory), then CloudRepository.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.cloud.CloudEndpoint;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository;

import javax.inject.Provider;

public final class CloudRepositoryFactory implements Factory<CloudRepository> {
  private final RetrofitModule apiModule;

  /**
   * Supplies the CloudEndpoint, not a repository, and is resolved on each get().
   */
  private final Provider<CloudEndpoint> repositoryProvider;

  public CloudRepositoryFactory(RetrofitModule apiModule,
      Provider<CloudEndpoint> repositoryProvider) {
    assert apiModule != null;
    this.apiModule = apiModule;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CloudRepository get() {
    // If the module returns null, checkNotNull throws NullPointerException with the given message.
    return Preconditions.checkNotNull(apiModule.provideCloudRepository(repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudRepository> create(RetrofitModule apiModule,
      Provider<CloudEndpoint> repositoryProvider) {
    return new CloudRepositoryFactory(apiModule, repositoryProvider);
  }
}
