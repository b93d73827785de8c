/*
 * Backpressure drop handler that logs the class name of each discarded bus event at warning level
 * under the BackPressureDrop tag. It is used through a single shared instance.
 */
package de.meldalio.simpleactivation.sdk.business

import rx.functions.Action1
import timber.log.Timber

internal class DropEventLogger private constructor() : Action1<BusEvent> {

    companion object {

        val instance: DropEventLogger = DropEventLogger()
    }

    override fun call(droppedEvent: BusEvent) {
        logDrop(droppedEvent)
    }

    private fun logDrop(droppedEvent: BusEvent) {
        Timber.tag("BackPressureDrop").w("Dropping event of type: " + droppedEvent.javaClass.simpleName)
    }
}
