package de.meldalio.simpleactivation.sdk.business

/**
 * Another name for the bus's event type.
 */
typealias Event = Event2
