package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the transfer process finished. The transfer process can run as a
 * backup or as a restore process.
 *
 * The [InfoData] that is received is accessible via [infoData].
 */
data class EventTransferFinish(val infoData: InfoData) : ErrorEvent
