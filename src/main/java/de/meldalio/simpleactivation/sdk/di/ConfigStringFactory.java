/*
 * Dagger factory that returns the String from RetrofitModule.provideApiUrl. Its type matches the
 * Provider<String> that RetrofitFactory takes as its base URL.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConfigStringFactory implements Factory<String> {
  private final RetrofitModule apiModule;

  public ConfigStringFactory(RetrofitModule apiModule) {
    assert apiModule != null;
    this.apiModule = apiModule;
  }

  @Override
  public String get() {
    // A null URL is rejected here with a NullPointerException rather than reaching Retrofit setup.
    return Preconditions.checkNotNull(apiModule.provideApiUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> create(RetrofitModule apiModule) {
    return new ConfigStringFactory(apiModule);
  }
}
