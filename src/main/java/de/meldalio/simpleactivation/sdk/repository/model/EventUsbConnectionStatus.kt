package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.StatusEvent

/**
 * This event is emitted when the usb connection status has changed.
 *
 * @param isConnected If set to true, the usb connection is established.
 *                    Otherwise no connection was established or the connection has been lost
 *                    again.
 *
 * @see EventTransferProgress
 */
class EventUsbConnectionStatus(val isConnected : Boolean) : StatusEvent
