/*
 * Dagger factory that builds a Retrofit instance by passing a base URL String to
 * RetrofitModule.provideRetrofit. The URL is looked up from its provider on every get().
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
  private final RetrofitModule apiModule;

  /**
   * Its String type matches what ConfigStringFactory produces from provideApiUrl.
   */
  private final Provider<String> baseUrlProvider;

  public RetrofitFactory(RetrofitModule apiModule, Provider<String> baseUrlProvider) {
    assert apiModule != null;
    this.apiModule = apiModule;
    assert baseUrlProvider != null;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public Retrofit get() {
    // A null Retrofit from the module is rejected with a NullPointerException.
    return Preconditions.checkNotNull(apiModule.provideRetrofit(baseUrlProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(RetrofitModule apiModule,
      Provider<String> baseUrlProvider) {
    return new RetrofitFactory(apiModule, baseUrlProvider);
  }
}
