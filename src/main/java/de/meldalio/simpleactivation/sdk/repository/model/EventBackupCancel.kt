package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the backup or restore process is cancelled.
 *
 * @param errorMessage The message that tells the user why the process ended.
 *
 * @see EventBackupFinish
 */
data class EventBackupCancel(val errorMessage: String) : ErrorEvent
