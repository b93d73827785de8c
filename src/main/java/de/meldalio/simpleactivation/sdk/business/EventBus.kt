package de.meldalio.simpleactivation.sdk.business

import rx.Observable

/**
 * WifiP2pConnectionManager subscribes through events and reacts to protocol init events.
 */
interface EventBus {
    fun postEvent(event: BusEvent)
    val events: Observable<BusEvent>
}
