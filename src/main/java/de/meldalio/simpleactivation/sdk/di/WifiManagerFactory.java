/*
 * Dagger factory that obtains the Android WifiManager through AppModule.provideWifiManager,
 * passing a Context resolved at each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiManagerFactory implements Factory<WifiManager> {
  /**
   * An AppModule stored under the name networkModule. WifiP2pManagerFactory holds the same module
   * type.
   */
  private final AppModule networkModule;

  private final Provider<Context> contextProvider;

  public WifiManagerFactory(AppModule networkModule, Provider<Context> contextProvider) {
    assert networkModule != null;
    this.networkModule = networkModule;
    // The assert is active only when assertions are enabled at runtime.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiManager get() {
    // If the module returns null for the given Context, checkNotNull throws NullPointerException
    // instead of handing null to dependents.
    return Preconditions.checkNotNull(networkModule.provideWifiManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiManager> create(AppModule networkModule, Provider<Context> contextProvider) {
    return new WifiManagerFactory(networkModule, contextProvider);
  }
}
