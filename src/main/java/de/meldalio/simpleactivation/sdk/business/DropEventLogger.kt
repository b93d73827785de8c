package de.meldalio.simpleactivation.sdk.business

import rx.functions.Action1
import timber.log.Timber

internal class DropEventLogger private constructor() : Action1<Event2> {

    companion object {

        val instance: DropEventLogger = DropEventLogger()
    }

    override fun call(droppedEvent: Event2) {
        logDrop(droppedEvent)
    }

    private fun logDrop(droppedEvent: Event2) {
        // Only the class name is logged; the dropped event itself is not kept anywhere.
        Timber.tag("BackPressureDrop").w("Dropping event of type: " + droppedEvent.javaClass.simpleName)
    }
}
