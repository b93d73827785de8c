package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.Event2

/**
 * Carries no state; as a plain class, two instances never compare equal.
 */
class EventMultipleSendersConnected : Event2
