/*
 * Supplies a StatusCallback by calling WifiModule.provideWifiStateRepository with a Context and a
 * WifiP2pConnectionCallbacks from two providers. Both providers are read anew in each get(),
 * context first and then activationService, since Java evaluates the arguments left to right.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.StatusCallback;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;

import javax.inject.Provider;

public final class DeviceManagerFactory implements Factory<StatusCallback> {
  private final WifiModule module;

  private final Provider<Context> context;

  private final Provider<WifiP2pConnectionCallbacks> activationService;

  public DeviceManagerFactory(WifiModule module, Provider<Context> context,
      Provider<WifiP2pConnectionCallbacks> activationService) {
    // These checks run only with assertions enabled; a null that slips through fails with
    // NullPointerException once get() is called.
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert activationService != null;
    this.activationService = activationService;
  }

  @Override
  public StatusCallback get() {
    return provideDeviceManager();
  }

  public static Factory<StatusCallback> create(WifiModule module,
      Provider<Context> context, Provider<WifiP2pConnectionCallbacks> activationService) {
    return new DeviceManagerFactory(module, context, activationService);
  }

  public StatusCallback provideDeviceManager() {
    // checkNotNull throws with this message if the module returns null.
    return Preconditions.checkNotNull(module.provideWifiStateRepository(context.get(), activationService.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
