package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

/**
 * This event is emitted when backup items are restored. It is able to access the progress of
 * the restore process and the category that is currently been restored.
 *
 * @param infoData The [InfoData] object which holds additional information.
 * @param category The [Category] object.
 * @param progress The progress of the restore process.
 */
data class EventRestoreCategory(
        val infoData: InfoData,
        val category: Category,
        val progress: Int
) : ProtocolEvent
