package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

/**
 * This event is emitted when a sms message is restored to the device. It is able to access the
 * progress of the restore process and the size of the overall amount of sms messages and the
 * already restored ones.
 *
 * @param infoData The [InfoData] object which holds additional information.
 * @param restoredSize The current amount of restored sms messages.
 * @param smsSize The overall amount of sms messages that will be restored.
 * @param progress The progress of the restore process.
 *
 * @see EventRestoreContact
 */
data class EventRestoreSms(
        val infoData: InfoData,
        val restoredSize: Int,
        val smsSize: Int,
        val progress: Int
) : ProtocolEvent
