/*
 * Creates a BitmapStore from a WallpaperManager via AppModule.provideWallpaperProvider. It depends
 * on a WallpaperManager provider, not on a Context.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.app.WallpaperManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.BitmapStore;

import javax.inject.Provider;

public final class WallpaperServiceFactory implements Factory<BitmapStore> {
  private final AppModule module;

  /**
   * Asked for a WallpaperManager on each get(); whether that is the same instance each time
   * depends on the provider passed in.
   */
  private final Provider<WallpaperManager> wallpaperManagerProvider;

  public WallpaperServiceFactory(
      AppModule module, Provider<WallpaperManager> wallpaperManagerProvider) {
    assert module != null;
    this.module = module;
    assert wallpaperManagerProvider != null;
    this.wallpaperManagerProvider = wallpaperManagerProvider;
  }

  @Override
  public BitmapStore get() {
    // A null BitmapStore from the module throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideWallpaperProvider(wallpaperManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BitmapStore> create(
      AppModule module, Provider<WallpaperManager> wallpaperManagerProvider) {
    return new WallpaperServiceFactory(module, wallpaperManagerProvider);
  }
}
