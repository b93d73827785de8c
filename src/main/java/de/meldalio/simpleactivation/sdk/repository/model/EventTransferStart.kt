package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.StatusEvent

/**
 * This event is emitted when the transfer process starts.
 *
 * The [InfoData] that is received is accessible via [infoData].
 *
 * @param infoData The [InfoData] that holds additional information about the transfer.
 *
 * @see InfoData
 * @see EventTransferFinish
 */
data class EventTransferStart(val infoData: InfoData) : StatusEvent
