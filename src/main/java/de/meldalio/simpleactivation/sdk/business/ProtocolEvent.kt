package de.meldalio.simpleactivation.sdk.business

/**
 * Marker interface that adds no members to Event2.
 */
interface ProtocolEvent : Event2
