// Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which android-all 35 lacks;
// without it creating anything that gets a WallpaperManager fails with NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {}
