/*
 * Interface for Storable items that are handed in one at a time through cacheItem; reading
 * persisted items and persisting the cache may throw IOException.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import java.io.IOException

interface Persister<T : Storable> {
    fun cacheItem(item: T)

    @Throws(IOException::class)
    fun getPersistedItems(): List<T>

    @Throws(IOException::class)
    fun persistCachedItems()

    fun clear()
}
