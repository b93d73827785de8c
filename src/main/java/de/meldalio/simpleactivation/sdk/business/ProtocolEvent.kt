package de.meldalio.simpleactivation.sdk.business

/**
 * Marker interface that adds no members to BusEvent.
 */
interface ProtocolEvent : BusEvent
