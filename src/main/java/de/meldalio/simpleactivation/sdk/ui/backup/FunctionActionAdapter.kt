/*
 * Wraps a Kotlin lambda as an RxJava Action1 for subscribe.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import rx.functions.Action1

internal class FunctionActionAdapter<T>(private val function: (T) -> Unit) : Action1<T> {
    override fun call(t: T) {
        function(t)
    }
}
