package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

/**
 * This event is emitted when the progress of the backup or restore process changes.
 *
 * @property infoData The [InfoData] that holds the progress of each category.
 *
 * @see EventBackupStart
 */
data class EventBackupProgress(val infoData: InfoData) : ProtocolEvent
