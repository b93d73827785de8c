/*
 * Picasso transformation that shrinks a bitmap to fit within maxSize by maxHeight while keeping
 * its aspect ratio.
 */
package de.meldalio.simpleactivation.sdk.ui.util

import android.graphics.Bitmap

import com.squareup.picasso.Transformation

class BitmapResizeTransformation(private var maxSize: Int, private var maxHeight: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // Bitmaps already within both limits are returned as they are.
        if (source.width <= maxSize && source.height <= maxHeight) {
            return source
        }

        // The longer side takes its limit and the other side is scaled to match. For example,
        // 2000x1000 with limits 500 and 400 gives 500x250. Square bitmaps take the else branch and
        // are fitted by height.
        val targetWidth: Int = if (source.width > source.height) {
            maxSize
        } else {
            (maxHeight.toDouble() * (source.width.toDouble() / source.height)).toInt()
        }

        val targetHeight: Int = if (source.width > source.height) {
            (maxSize.toDouble() * (source.height.toDouble() / source.width)).toInt()
        } else {
            maxHeight
        }

        val result: Bitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false)
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle()
        }
        return result
    }

    override fun key(): String {
        // Picasso uses this key for caching, so different limits produce separate cache entries.
        return "$maxSize"+"x"+"$maxHeight"
    }
}
