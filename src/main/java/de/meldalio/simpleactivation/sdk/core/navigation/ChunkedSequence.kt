/*
 * Splits a sequence into consecutive lists of size elements, with the last possibly shorter; 1..5
 * with size 2 gives [1,2], [3,4], [5].
 */
package de.meldalio.simpleactivation.sdk.core.navigation

import kotlin.collections.AbstractIterator
import kotlin.collections.emptyList
import kotlin.sequences.Sequence
import kotlin.sequences.asSequence
import kotlin.sequences.take
import kotlin.sequences.toList

internal class ChunkedSequence<T>(
        val source: Sequence<T>,
        val size: Int
): Sequence<List<T>> {
    override fun iterator(): Iterator<List<T>> {
        return object : AbstractIterator<List<T>>() {
            /**
             * One source iterator is kept per iteration, so each take resumes where the last
             * stopped; a size of zero or less yields nothing, avoiding endless empty lists.
             */
            private val iterator = if (size > 0) source.iterator() else emptyList<T>().iterator()
            override fun computeNext() {
                if (iterator.hasNext())
                    setNext(iterator.asSequence().take(size).toList())
                else
                    done()
            }
        }
    }
}
