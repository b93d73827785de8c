/*
 * Assembles a WifiController from a Context, a WifiManager and a WifiP2pManager by passing all
 * three to AppModule.provideWifiDirectConnector. Every get() call asks each provider again and
 * calls the module method anew, so repeated injections cause separate module calls unless a
 * surrounding scope caches the result.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.WifiController;

import javax.inject.Provider;

public final class NetworkConnectionServiceFactory implements Factory<WifiController> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the plain WifiManager, the second argument passed to the module method.
   */
  private final Provider<WifiManager> wifiManagerProvider;

  private final Provider<WifiP2pManager> wifiP2pManagerProvider;

  public NetworkConnectionServiceFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<WifiP2pManager> wifiP2pManagerProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert wifiManagerProvider != null;
    this.wifiManagerProvider = wifiManagerProvider;
    assert wifiP2pManagerProvider != null;
    this.wifiP2pManagerProvider = wifiP2pManagerProvider;
  }

  @Override
  public WifiController get() {
    // Arguments are evaluated left to right, so the Context provider runs first and the
    // WifiP2pManager provider last. A null WifiController is rejected with a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideWifiDirectConnector(
            contextProvider.get(), wifiManagerProvider.get(), wifiP2pManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiController> create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<WifiP2pManager> wifiP2pManagerProvider) {
    return new NetworkConnectionServiceFactory(
        module, contextProvider, wifiManagerProvider, wifiP2pManagerProvider);
  }
}
