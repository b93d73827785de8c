/*
 * Field-less BusEvent; equality is identity, since it is not a data class.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.BusEvent

class EventMultipleSendersConnected : BusEvent
