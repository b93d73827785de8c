/*
 * Dagger factory that obtains the Android WifiP2pManager through AppModule.provideWifiP2pManager.
 * The Context comes from its provider on each get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiP2pManagerFactory implements Factory<WifiP2pManager> {
  private final AppModule networkModule;

  /**
   * Resolved lazily in get(), so no Context is requested when the factory is created.
   */
  private final Provider<Context> contextProvider;

  public WifiP2pManagerFactory(AppModule networkModule, Provider<Context> contextProvider) {
    assert networkModule != null;
    this.networkModule = networkModule;
    // Asserts run only when assertions are enabled. A null provider would otherwise fail first
    // inside get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiP2pManager get() {
    // A null WifiP2pManager from the module causes checkNotNull to throw NullPointerException with
    // the message shown.
    return Preconditions.checkNotNull(networkModule.provideWifiP2pManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiP2pManager> create(AppModule networkModule,
      Provider<Context> contextProvider) {
    return new WifiP2pManagerFactory(networkModule, contextProvider);
  }
}
