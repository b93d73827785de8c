/*
 * Implements WifiController by enabling Wi-Fi through WifiManager and by registering a
 * WifiDirectReceiver for P2P state broadcasts. startListening must run before stopListening,
 * because the receiver field is lateinit and is set only there.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import de.meldalio.simpleactivation.sdk.repository.StateListener

class WifiDirectController constructor(
    private val context: Context,
    private val wifiManager: WifiManager,
    private val wifiP2pManager: WifiP2pManager
) : WifiController {
    lateinit var wifiDirectReceiver: WifiDirectReceiver

    companion object {
        /**
         * Exposed through wifiSettingsAction; only code inside this class can change it.
         */
        var wifiSettingsRequestCode: Int = 5551
            private set

        fun wifiSettingsAction() = wifiSettingsRequestCode
    }

    override fun stopListening() {
        context.unregisterReceiver(wifiDirectReceiver)
    }

    /**
     * The boolean from setWifi decides which callback fires; with a null listener the result is
     * dropped.
     */
    override fun enableWifi(listener: WifiActionCallback?) {
        if (setWifi(true)) {
            listener?.onSuccess()
        } else {
            listener?.onFailure()
        }
    }

    override fun startListening(listener: StateListener?) {
        // Each call builds a new receiver and overwrites the field, so stopListening can
        // unregister only the latest one.
        wifiDirectReceiver = WifiDirectReceiver(wifiP2pManager, listener)

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiDirectReceiver, intentFilter)
    }

    fun setWifi(enabled: Boolean): Boolean {
        return wifiManager.setWifiEnabled(enabled)
    }
}
