/*
 * Exposes the platform WallpaperManager to injection by calling AppModule.provideWallpaperManager
 * with the Context from its provider on every get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.app.WallpaperManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WallpaperManagerFactory implements Factory<WallpaperManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public WallpaperManagerFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public WallpaperManager get() {
    // If the module returns null, this throws a NullPointerException instead of handing null to
    // dependents.
    return Preconditions.checkNotNull(
        module.provideWallpaperManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WallpaperManager> create(AppModule module, Provider<Context> contextProvider) {
    return new WallpaperManagerFactory(module, contextProvider);
  }
}
