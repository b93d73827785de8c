package de.meldalio.simpleactivation.sdk.business

/**
 * Marker type for everything carried by EventBus; it declares no members.
 */
interface BusEvent
