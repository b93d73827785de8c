/*
 * Logs bus stream errors as warnings; it serves as the onError handler.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import timber.log.Timber

internal object BusErrorLogger {
    fun logError(e: Throwable) {
        Timber.w(e, "Rx bus error!")
    }
}
