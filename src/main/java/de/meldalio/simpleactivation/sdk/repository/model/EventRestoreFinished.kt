package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the restore process is finished. It is able to access a data object
 * that holds additional information.
 *
 * @param infoData The [InfoData] object which holds additional information.
 *
 * @see [EventRestoreStarted]
 */
class EventRestoreFinished(val infoData: InfoData) : ErrorEvent
