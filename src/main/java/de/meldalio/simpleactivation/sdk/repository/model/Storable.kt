/*
 * Marker interface with no members, which Sms implements.
 */
package de.meldalio.simpleactivation.sdk.repository.model

interface Storable
