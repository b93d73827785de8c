package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

/**
 * This event is emitted when a contact entry is restored to the device. It is able to access the
 * progress of the restore process and the contact that is currently been restored.
 *
 * @param infoData The [InfoData] object which holds additional information.
 * @param contact The [Contact] object.
 * @param progress The progress of the restore process.
 *
 * @see EventRestoreSms
 */
@Suppress("unused")
data class EventRestoreContact(
        val infoData: InfoData,
        val contact: Contact,
        val progress: Int
) : ProtocolEvent
