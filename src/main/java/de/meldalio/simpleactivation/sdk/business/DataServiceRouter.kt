/*
 * Forwards Wi-Fi P2P connection callbacks to the send or receive data service, chosen by the
 * device mode stored in the app settings. Connection info, loss and failure go to the service that
 * matches the mode. A NONE mode is only logged as an error, and any other mode is ignored.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.Context
import android.net.wifi.p2p.WifiP2pInfo
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import timber.log.Timber

internal class DataServiceRouter(
    private val preferences: AppSettings,
    private val context: Context
) : WifiP2pConnectionCallbacks {

    /**
     * Starts the send service's data source whatever the mode is, unlike the other callbacks,
     * which check the mode first.
     */
    override fun onConnectionStarted() {
        SendDataService.startDataSource(context)
    }

    override fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo) {
        // The mode is read again on each callback. If the setting changes between connecting and
        // losing the connection, those events reach different services.
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> SendDataService.receivingSinkFound(context, wifiP2pInfo)
            DeviceMode.RECEIVE -> ReceiveDataService.processingSourceFound(context, wifiP2pInfo)
            DeviceMode.NONE -> Timber.e("Device is in an invalid state ! None")
            else -> {
                //noop
            }
        }

    }

    override fun onConnectionLost() {
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> SendDataService.limpDataSource(context)
            DeviceMode.RECEIVE -> ReceiveDataService.noMoreProcessingSource(context)
            DeviceMode.NONE -> Timber.e("Device is in an invalid state ! None")
            else -> {
                //noop
            }
        }
    }

    /**
     * On failure the matching service is stopped outright, whereas a lost connection only notifies
     * it.
     */
    override fun onConnectionFailed() {
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> SendDataService.stop(context)
            DeviceMode.RECEIVE -> ReceiveDataService.stop(context)
            DeviceMode.NONE -> Timber.e("Device is in an invalid state ! None")
            else -> {
                //noop
            }
        }
    }

}
