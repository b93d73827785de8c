package de.meldalio.simpleactivation.sdk.business

/**
 * Marker interface for status events; it adds no members to BusEvent, and RxEventBus publishes
 * them directly, without buffering or replay.
 */
interface StatusEvent : BusEvent
