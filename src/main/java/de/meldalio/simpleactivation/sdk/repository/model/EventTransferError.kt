package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event can be emitted when the transfer process encounters an error.
 *
 * @param error The error that occurred during the backup / restore process.
 *
 * @see EventTransferFinish
 */
data class EventTransferError(val error: Exception) : ErrorEvent
