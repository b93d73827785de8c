package de.meldalio.simpleactivation.sdk.business

/**
 *
 * An empty [Event2] that the [EventBus] emits when a buffer window contains no events.
 */
internal class EmptyEvent : Event2
