/*
 * Exposes the platform LocationManager to the Dagger graph, obtained through
 * AppModule.provideLocationManager from the injected Context each time get() runs.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationManagerFactory implements Factory<LocationManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public LocationManagerFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {
    // A null LocationManager from the module fails here with a NullPointerException instead of
    // reaching the classes that depend on it.
    return Preconditions.checkNotNull(
        module.provideLocationManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(AppModule module, Provider<Context> contextProvider) {
    return new LocationManagerFactory(module, contextProvider);
  }

}
