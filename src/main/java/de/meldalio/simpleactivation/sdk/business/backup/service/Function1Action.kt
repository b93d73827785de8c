package de.meldalio.simpleactivation.sdk.business.backup.service

import rx.functions.Action1

/**
 * A function adapter that wraps a [Function1] object into an [Action1] object.
 */
internal class Function1Action(private val function: Function1<Any?, Any?>) : Action1<Any?> {

    /**
     * Implementation of the Action1 method call(). Invokes the wrapped function.
     *
     * @param input an object to be processed from inside this action
     */
    override fun call(input: Any?) {
        // The wrapped function's return value is discarded, because an Action1 returns nothing to
        // its caller.
        function.invoke(input)
    }
}
