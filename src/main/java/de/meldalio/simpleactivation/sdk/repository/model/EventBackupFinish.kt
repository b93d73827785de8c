package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the backup or restore process finished.
 *
 * @param infoData The [InfoData] that holds the state of the processed categories.
 * @param backupUri The location of the created backup; null when no archive exists.
 *
 * @see EventBackupStart
 */
data class EventBackupFinish(val infoData: InfoData, val backupUri: Uri?) : ErrorEvent
