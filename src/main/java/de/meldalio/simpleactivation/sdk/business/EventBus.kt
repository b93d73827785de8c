package de.meldalio.simpleactivation.sdk.business

import rx.Observable

/**
 * WifiP2pConnectionManager subscribes through getEvents() and reacts to protocol init events.
 */
interface EventBus {
    fun postEvent(event: Event2)
    fun getEvents(): Observable<Event2>
}
