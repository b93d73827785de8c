package de.meldalio.simpleactivation.sdk.business

/**
 * Marker interface for error events; it adds no members to BusEvent.
 */
interface ErrorEvent : BusEvent
