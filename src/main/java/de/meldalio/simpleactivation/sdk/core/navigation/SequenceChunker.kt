package de.meldalio.simpleactivation.sdk.core.navigation

import kotlin.sequences.Sequence

/**
 * A non-positive size yields no chunks; the last chunk may be shorter.
 */
fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> {
    return ChunkedSequence(this, size)
}
