package de.meldalio.simpleactivation.sdk.business

/**
 * Marker interface for status events; it adds no members to Event2, and RxEventBus publishes
 * them directly, without buffering or replay.
 */
interface StatusEvent : Event2
