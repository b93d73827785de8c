/*
 * Supplies WifiP2pConnectionCallbacks through TransferModule.provideCommProtocolBridge, passing
 * the Context and AppSettings taken from their providers at the moment provide() runs. get()
 * delegates to provide(), and create() builds the same factory as the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesWifiP2pConnectionCallbacksFactory implements Factory {
  private final TransferModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public ProvidesWifiP2pConnectionCallbacksFactory(TransferModule module, Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public WifiP2pConnectionCallbacks provide() {
    // Context is resolved before AppSettings. If either provider throws, the module is not called,
    // and a null from the module throws NullPointerException with the message shown.
    return Preconditions.checkNotNull(
        module.provideCommProtocolBridge(contextProvider.get(), appSettingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiP2pConnectionCallbacks> create(TransferModule module,
      Provider<Context> contextProvider, Provider<AppSettings> appSettingsProvider) {
    return new ProvidesWifiP2pConnectionCallbacksFactory(module, contextProvider, appSettingsProvider);
  }
}
