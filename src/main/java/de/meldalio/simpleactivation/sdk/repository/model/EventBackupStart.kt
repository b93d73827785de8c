package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.StatusEvent

/**
 * This event is emitted when the backup or restore process starts.
 *
 * @param infoData The [InfoData] that holds the selected categories.
 *
 * @see EventBackupFinish
 */
data class EventBackupStart(val infoData: InfoData) : StatusEvent
