/*
 * Contract that restores one Storable item, which may throw IOException or InterruptedException,
 * and that exposes the item's persistence file.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import java.io.File
import java.io.IOException

interface Restorer<T : Storable> {

    @Throws(IOException::class, InterruptedException::class)
    fun restore(item: T)

    val persistenceFile: File
}
