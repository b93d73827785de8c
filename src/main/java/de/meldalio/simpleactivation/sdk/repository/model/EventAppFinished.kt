package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the app has torn down a finished or cancelled run.
 *
 * As an [ErrorEvent] it replaces the last replayed finish or error event on the bus.
 */
class EventAppFinished : ErrorEvent
