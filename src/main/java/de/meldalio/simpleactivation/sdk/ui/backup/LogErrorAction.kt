/*
 * Rx error callback logging each throwable's message, or "null" when absent, as a Timber warning.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import rx.functions.Action1
import timber.log.Timber

internal object LogErrorAction : Action1<Throwable> {
    fun logError(e: Throwable) {
        Timber.w(e.message.toString())
    }

    override fun call(e: Throwable) {
        logError(e)
    }
}
