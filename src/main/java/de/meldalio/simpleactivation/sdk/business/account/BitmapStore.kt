/*
 * Declares storage for a single Bitmap, whose setter may throw IOException and whose getter may
 * return null.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.graphics.Bitmap
import java.io.IOException

interface BitmapStore {

    @Throws(IOException::class)
    fun setBitmap(bitmap: Bitmap)
    fun getBitmap(): Bitmap?

    val isValid: Boolean
    val isLoaded: Boolean

}
