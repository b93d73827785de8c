package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ErrorEvent

/**
 * This event is emitted when the transfer process is cancelled.
 *
 * @see EventTransferFinish
 */
class EventTransferCancel : ErrorEvent
