/*
 * Acts as the shared error callback for event-bus subscriptions, logging each received Throwable
 * through Timber as a warning with a fixed message.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import rx.functions.Action1
import timber.log.Timber

internal class BackupErrorLogger : Action1<Throwable> {

    override fun call(throwable: Throwable) {
        logError(throwable)
    }

    private fun logError(throwable: Throwable) {
        Timber.w(throwable, "RxBus error!")
    }

    companion object {

        val ERROR_LOGGER = BackupErrorLogger()
    }
}
