/*
 * Builds a ProtocolListener from a LocationManager by way of AppModule.provideLocationSource. It
 * needs a LocationManager provider rather than a Context.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.ProtocolListener;

import javax.inject.Provider;

public final class LocationServiceFactory implements Factory<ProtocolListener> {
  private final AppModule module;

  /**
   * Queried once per get(); any caching of the LocationManager is up to the provider passed in.
   */
  private final Provider<LocationManager> locationManagerProvider;

  public LocationServiceFactory(
      AppModule module, Provider<LocationManager> locationManagerProvider) {
    assert module != null;
    this.module = module;
    assert locationManagerProvider != null;
    this.locationManagerProvider = locationManagerProvider;
  }

  @Override
  public ProtocolListener get() {
    // A null from the module method becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideLocationSource(locationManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProtocolListener> create(
      AppModule module, Provider<LocationManager> locationManagerProvider) {
    return new LocationServiceFactory(module, locationManagerProvider);
  }
}
