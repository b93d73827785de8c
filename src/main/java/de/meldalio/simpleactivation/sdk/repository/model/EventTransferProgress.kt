package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

/**
 * This event is emitted when the progress of the transfer changes.
 *
 * @property infoData The [InfoData] object that is intended to hold additional information about
 *                    the currently transferred data.
 *
 * @see EventTransferStart
 */
data class EventTransferProgress(val infoData: InfoData) : ProtocolEvent
