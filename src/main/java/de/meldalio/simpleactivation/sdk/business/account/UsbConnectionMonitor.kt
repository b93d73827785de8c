/*
 * Listens for the USB state broadcast while started and republishes each one on the EventBus as an
 * EventUsbConnectionStatus that says whether the cable is connected. start registers a new
 * receiver on the given Context and stop unregisters it, so the two calls must be paired.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.core.navigation.addActions
import de.meldalio.simpleactivation.sdk.repository.model.EventUsbConnectionStatus
import timber.log.Timber

class UsbConnectionMonitor(private val context: Context, private val rxBus: EventBus) :
    ServiceLifecycle {

    companion object {
        private const val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"
        private const val EXTRA_CONNECTED = "connected"
    }

    /**
     * This is null while stopped, and stop checks for that, so calling stop without a prior start
     * does nothing.
     */
    private var receiver: UsbStateReceiver? = null
    private val usbStateFilter = IntentFilter().addActions(ACTION_USB_STATE)

    override fun start() {
        receiver = UsbStateReceiver()
        context.registerReceiver(receiver, usbStateFilter)
    }

    override fun stop() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    private inner class UsbStateReceiver : BroadcastReceiver() {
        private fun isConnected(intent: Intent?): Boolean {
            // A null intent, missing extras or a missing key all give false, because
            // Bundle.getBoolean defaults to false and comparing with true turns null into false.
            return intent?.extras?.getBoolean(EXTRA_CONNECTED) == true
        }

        override fun onReceive(
            context: Context,
            intent: Intent?
        ) {
            // Any action other than the USB state one is only logged, and no event is posted for
            // it.
            when (intent?.action) {
                ACTION_USB_STATE -> {
                    Timber.d("IS DESKTOP CONNECTED: ${isConnected(intent)}")
                    rxBus.postEvent(EventUsbConnectionStatus(isConnected(intent)))
                }
                else -> Timber.d("Unknown action ${intent?.action}")
            }
        }
    }
}
