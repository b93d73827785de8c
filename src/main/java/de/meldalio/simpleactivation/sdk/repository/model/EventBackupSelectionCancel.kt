package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the backup is stopped before it started, so the user chooses again.
 */
class EventBackupSelectionCancel : ErrorEvent
