/*
 * Dagger factory that turns a Retrofit instance into a CloudEndpoint through
 * RetrofitModule.provideCloudEndpoint. In the chain shown here, it takes the output of
 * RetrofitFactory and feeds CloudRepositoryFactory.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.cloud.CloudEndpoint;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RepositoryFactory implements Factory<CloudEndpoint> {
  private final RetrofitModule apiModule;

  /**
   * Asked for a Retrofit on each get(), so the number of Retrofit instances follows that
   * provider's scope.
   */
  private final Provider<Retrofit> retrofitProvider;

  public RepositoryFactory(RetrofitModule apiModule, Provider<Retrofit> retrofitProvider) {
    assert apiModule != null;
    this.apiModule = apiModule;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CloudEndpoint get() {
    // checkNotNull turns a null endpoint into a NullPointerException before it can reach
    // CloudRepositoryFactory.
    return Preconditions.checkNotNull(apiModule.provideCloudEndpoint(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudEndpoint> create(RetrofitModule apiModule,
      Provider<Retrofit> retrofitProvider) {
    return new RepositoryFactory(apiModule, retrofitProvider);
  }
}
