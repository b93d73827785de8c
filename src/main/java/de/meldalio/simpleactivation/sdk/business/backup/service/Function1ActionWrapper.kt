package de.meldalio.simpleactivation.sdk.business.backup.service

import rx.functions.Action1

/**
 * A wrapper class around [Function1] that executes a function1 call as an action.
 */
internal class Function1ActionWrapper(private val function: Function1<Any?, Any?>) : Action1<Any?> {

    /**
     * Implementation of the Action1 method call(). Invokes the wrapped function.
     *
     * @param input an object to be processed from inside this action
     */
    override fun call(input: Any?) {
        // Same adapter as Function1Action: the function runs for its side effect and its result is
        // dropped.
        function.invoke(input)
    }
}
