package de.meldalio.simpleactivation.sdk.core.navigation

import kotlin.sequences.Sequence

/**
 * A non-positive size yields no chunks; the last chunk may be shorter.
 */
fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> {
    return ChunkedSequence(this, size)
}

/**
 * chunked for callers that name it through SequenceChunker.
 */
object SequenceChunker {
    fun <T> chunk(source: Sequence<T>, size: Int): Sequence<List<T>> = source.chunked(size)
}
