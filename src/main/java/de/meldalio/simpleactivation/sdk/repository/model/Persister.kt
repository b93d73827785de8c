package de.meldalio.simpleactivation.sdk.repository.model

import java.io.IOException

/**
 * Items are cached one by one, then written together by persistCachedItems.
 */
interface Persister<T : Storable> {
    fun cacheItem(item: T)

    /**
     * Reading the stored items can fail with an IOException.
     */
    @get:Throws(IOException::class)
    val persistedItems: List<T>

    @Throws(IOException::class)
    fun persistCachedItems()

    fun clear()
}
