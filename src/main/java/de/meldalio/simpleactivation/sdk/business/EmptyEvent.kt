package de.meldalio.simpleactivation.sdk.business

/**
 *
 * An empty [BusEvent] that the [EventBus] emits when a buffer window contains no events.
 */
internal class EmptyEvent : BusEvent
