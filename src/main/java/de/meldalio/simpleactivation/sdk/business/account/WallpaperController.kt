package de.meldalio.simpleactivation.sdk.business.account

import android.app.WallpaperManager
import android.graphics.Bitmap
import de.meldalio.simpleactivation.sdk.common.graphics.BitmapUtils
import timber.log.Timber
import java.io.IOException

/**
 * BitmapStore backed by the system wallpaper. isLoaded reports whether wallpapers are supported at
 * all, and isValid reports whether this app may set one.
 */
class WallpaperController(private val wallpaperManager: WallpaperManager) :
    BitmapStore {
    override fun getBitmap(): Bitmap =
        BitmapUtils.drawableToBitmap(wallpaperManager.drawable)
    override val isLoaded: Boolean
        get() = wallpaperManager.isWallpaperSupported
    override val isValid: Boolean
        get() = wallpaperManager.isSetWallpaperAllowed

    @Throws(IOException::class)
    override fun setBitmap(bitmap: Bitmap) {
        val scaledBitmap = scaleToDesiredSize(bitmap)
        wallpaperManager.setBitmap(scaledBitmap)
    }

    /**
     * Width takes priority. Height is used only when the desired width is 0 or less, and with
     * neither positive the bitmap is returned unchanged.
     */
    private fun scaleToDesiredSize(bitmap: Bitmap): Bitmap {
        return if (wallpaperManager.desiredMinimumWidth > 0) {
            scaleToDesiredWidth(bitmap)
        } else if (wallpaperManager.desiredMinimumHeight > 0) {
            scaleToDesiredHeight(bitmap)
        } else {
            bitmap
        }
    }

    private fun scaleToDesiredWidth(bitmap: Bitmap): Bitmap {
        Timber.d("Desired minimum wallpaper width: " + wallpaperManager.desiredMinimumWidth)
        if (wallpaperManager.desiredMinimumWidth > bitmap.width) {
            // Smaller bitmaps are not scaled up
            return bitmap
        }
        // Scale factor in whole percent
        val scaleDesired =
            wallpaperManager.desiredMinimumWidth * 100 / bitmap.width
        // The height keeps the aspect ratio via a truncated percent: 1000 wide into a 1500x3000
        // bitmap gives 66, so the height is 1980, not 2000.
        return Bitmap.createScaledBitmap(
            bitmap,
            wallpaperManager.desiredMinimumWidth,
            bitmap.height * scaleDesired / 100,
            true
        )
    }

    private fun scaleToDesiredHeight(bitmap: Bitmap): Bitmap {
        Timber.d("Desired minimum wallpaper height: " + wallpaperManager.desiredMinimumHeight)
        if (wallpaperManager.desiredMinimumHeight > bitmap.height) {
            // Smaller bitmaps are not scaled up
            return bitmap
        }
        // Scale factor in whole percent
        val scaleDesired =
            wallpaperManager.desiredMinimumHeight * 100 / bitmap.height
        // Same rounding as the width case: 1000 high into a 3000x1500 bitmap gives 33, so the
        // width is 495.
        return Bitmap.createScaledBitmap(
            bitmap,
            bitmap.width * scaleDesired / 100,
            wallpaperManager.desiredMinimumHeight,
            true
        )
    }

}
