package de.meldalio.simpleactivation.sdk.ui.util

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build

class AppIconLoader {
    companion object {
        /**
         * Converts the given icon drawable into a bitmap
         * @param packageManager The package manager
         * @param drawable The icon drawable
         * @return Application icon bitmap (maybe null)
         */
        fun loadIcon(packageManager: PackageManager, drawable: Drawable?): Bitmap? {
            return loadIcon(packageManager, "", drawable)
        }

        /**
         * Retrieves the application icon as bitmap
         * @param packageManager The package manager
         * @param packageName The package name of the application, used when no icon drawable is given
         * @param applicationInfo The icon drawable, loaded from the package name when null
         * @return Application icon bitmap (maybe null)
         */
        fun loadIcon(packageManager: PackageManager, packageName: String? = null, applicationInfo: Drawable? = null): Bitmap? {
            try {
                // A given drawable takes precedence. The package manager is queried only when it
                // is null, and a failed lookup throws NameNotFoundException, which is caught
                // below.
                val loadedDrawable = applicationInfo ?: packageManager.getApplicationIcon(packageName)

                loadedDrawable?.let { icon ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (icon is BitmapDrawable) {
                            return icon.bitmap
                        } else if (icon is AdaptiveIconDrawable) {
                            val background = icon.background
                            val foreground = icon.foreground

                            // LayerDrawable draws in array order, so the background goes first and
                            // the foreground sits on top of it.
                            val drawables = arrayOfNulls<Drawable>(2)
                            drawables [0] = background
                            drawables [1] = foreground

                            val layerDrawable = LayerDrawable(drawables)
                            val width: Int = layerDrawable.intrinsicWidth
                            val height: Int = layerDrawable.intrinsicHeight
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)

                            // Drawable bounds start out empty, so they must match the canvas for
                            // draw() to fill the bitmap.
                            layerDrawable.setBounds(0, 0, canvas.width, canvas.height)
                            layerDrawable.draw(canvas)

                            return bitmap
                        }
                    } else {
                        // Below API 26 only bitmap icons are handled, and any other drawable type
                        // falls through to null.
                        if (icon is BitmapDrawable) {
                            return icon.bitmap
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // Also reached on newer APIs for icons that are neither bitmap nor adaptive.
            return null
        }
    }
}
