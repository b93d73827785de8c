/*
 * Supplies a WifiP2pConnector by calling WifiModule.provideWifiConnector with an AppSettings and a
 * WifiP2pConnectionCallbacks from two providers. The same WifiP2pConnectionCallbacks type is also
 * taken by the StatusCallback factory, so whether both get one instance depends on how that
 * provider is bound. Every get() reads both providers again and calls the module again.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class SessionManagerFactory implements Factory<WifiP2pConnector> {
  private final WifiModule module;

  private final Provider<AppSettings> localStorage;

  private final Provider<WifiP2pConnectionCallbacks> activationService;

  public SessionManagerFactory(WifiModule module, Provider<AppSettings> localStorage,
      Provider<WifiP2pConnectionCallbacks> activationService) {
    // Only enforced with assertions enabled; a null otherwise fails at get() with
    // NullPointerException.
    assert module != null;
    this.module = module;
    assert localStorage != null;
    this.localStorage = localStorage;
    assert activationService != null;
    this.activationService = activationService;
  }

  @Override
  public WifiP2pConnector get() {
    return provideSessionManager();
  }

  public static Factory<WifiP2pConnector> create(WifiModule module,
      Provider<AppSettings> localStorage,
      Provider<WifiP2pConnectionCallbacks> activationService) {
    return new SessionManagerFactory(module, localStorage, activationService);
  }

  public WifiP2pConnector provideSessionManager() {
    // checkNotNull rejects a null connector from the module with this message.
    return Preconditions.checkNotNull(module.provideWifiConnector(localStorage.get(), activationService.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
