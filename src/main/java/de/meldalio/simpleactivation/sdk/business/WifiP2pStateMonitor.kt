/*
 * Keeps at most one P2pStateReceiver registered for WIFI_P2P_STATE_CHANGED_ACTION and wires it to
 * the given connection callbacks. onSuccess registers the receiver again and onFailure unregisters
 * it.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager

import de.meldalio.simpleactivation.sdk.core.navigation.UiExtensions

internal class WifiP2pStateMonitor(
    private val context: Context,
    private val commProtocolBridge: WifiP2pConnectionCallbacks
) : StatusCallback {

    private val stateChangedFilter = UiExtensions.addActions(IntentFilter(), WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
    private var receiver: P2pStateReceiver? = null

    override fun onSuccess() {
        // Unregistering the previous receiver first means repeated onSuccess calls replace the
        // registration instead of stacking receivers.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = P2pStateReceiver(commProtocolBridge).also {
            context.registerReceiver(it, stateChangedFilter)
        }
    }

    override fun onFailure() {
        receiver?.let {
            context.unregisterReceiver(it)
        }
        // Clearing the reference keeps a later onFailure or onSuccess from unregistering the same
        // receiver twice.
        receiver = null
    }
}
