/*
 * Adapts a Kotlin function to an RxJava Action1, forwarding each emitted object.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import rx.functions.Action1

internal class BackupEventAction(private val function: (Any) -> Unit) : Action1<Any> {

    override fun call(o: Any) {
        function(o)
    }
}
