/*
 * Extends Restorer of Call with a bulk restore that takes the whole call list plus phase counts
 * for progress.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Restorer

// Batch restore for the call log
interface BatchRestorer : Restorer<Call> {
    @Throws(InterruptedException::class)
    fun restoreCalls(items: List<Call>, totalPhase: Int, currentPhaseIndex: Int)
}
