/*
 * Reduces a list of bus events to a single event by keeping the last one, through a shared
 * instance.
 */
package de.meldalio.simpleactivation.sdk.business

import rx.functions.Func1

internal class LastEventSelector private constructor() : Func1<List<BusEvent>, BusEvent> {

    override fun call(eventList: List<BusEvent>): BusEvent {
        return selectLast(eventList)
    }

    private fun selectLast(list: List<BusEvent>): BusEvent {
        // An empty list yields a new EmptyEvent rather than failing on last(). For events A, B, C
        // only C is returned.
        return if(list.isEmpty()) EmptyEvent() else list.last()
    }

    companion object {

        val instance: LastEventSelector = LastEventSelector()
    }
}
