package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the restore process is started.
 *
 * @see [EventRestoreFinished]
 */
class EventRestoreStarted : ErrorEvent
