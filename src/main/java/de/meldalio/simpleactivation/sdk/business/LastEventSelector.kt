package de.meldalio.simpleactivation.sdk.business

import rx.functions.Func1

internal class LastEventSelector private constructor() : Func1<List<Event2>, Event2> {

    override fun call(eventList: List<Event2>): Event2 {
        return selectLast(eventList)
    }

    private fun selectLast(list: List<Event2>): Event2 {
        // The timed buffer emits even when a window is empty, so this returns an EmptyEvent then.
        return if(list.isEmpty()) EmptyEvent() else list.last()
    }

    companion object {

        val instance: LastEventSelector = LastEventSelector()
    }
}
