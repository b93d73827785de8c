package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the backup or restore process encounters an error.
 *
 * @param error The error that occurred.
 *
 * @see EventBackupFinish
 */
data class EventBackupError(val error: Exception) : ErrorEvent
