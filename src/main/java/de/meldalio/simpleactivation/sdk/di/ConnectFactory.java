/*
 * Produces the connect presenter for Dagger. It keeps the module plus providers for a Context, a
 * WifiP2pConnector, a WifiController, a ProtocolListener and a TaskStatus, and resolves all five
 * only when get() is called. The results go straight to the module's createConnectPresenter in
 * that order, and a null presenter is rejected.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.WifiController;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.business.ProtocolListener;
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;
import de.meldalio.simpleactivation.sdk.ui.connect.ConnectPresenter;

public final class ConnectFactory implements Factory<ConnectPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<WifiP2pConnector> wifiP2pConnectorProvider;

  private final Provider<WifiController> wifiControllerProvider;

  private final Provider<ProtocolListener> protocolListenerProvider;

  private final Provider<TaskStatus> taskStatusProvider;

  public ConnectFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<WifiP2pConnector> wifiP2pConnectorProvider,
      Provider<WifiController> wifiControllerProvider,
      Provider<ProtocolListener> protocolListenerProvider,
      Provider<TaskStatus> taskStatusProvider) {
    // The assert/assign pairs run in parameter order. With assertions disabled none of them checks
    // anything, so construction succeeds even with null providers.
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert wifiP2pConnectorProvider != null;
    this.wifiP2pConnectorProvider = wifiP2pConnectorProvider;
    assert wifiControllerProvider != null;
    this.wifiControllerProvider = wifiControllerProvider;
    assert protocolListenerProvider != null;
    this.protocolListenerProvider = protocolListenerProvider;
    assert taskStatusProvider != null;
    this.taskStatusProvider = taskStatusProvider;
  }

  @Override
  public ConnectPresenter get() {
    // Each get() asks every provider again and calls the module again. Whether that yields a new
    // presenter or a shared one is decided by the providers and createConnectPresenter, not here.
    return Preconditions.checkNotNull(module.createConnectPresenter(context.get(), wifiP2pConnectorProvider.get(), wifiControllerProvider.get(), protocolListenerProvider.get(), taskStatusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, typed as the Factory interface so callers
   * only see get().
   */
  public static Factory<ConnectPresenter> create(PresenterFactory module, Provider<Context> context, Provider<WifiP2pConnector> wifiP2pConnectorProvider, Provider<WifiController> wifiControllerProvider, Provider<ProtocolListener> protocolListenerProvider, Provider<TaskStatus> taskStatusProvider) {
    return new ConnectFactory(module, context, wifiP2pConnectorProvider, wifiControllerProvider, protocolListenerProvider, taskStatusProvider);
  }
}
