/*
 * Runs the device-connection screen, which first gets Wi-Fi ready and then starts and retries a
 * Wi-Fi P2P connection. onStart chooses one of two paths. If deviceManager.isFinished(), it
 * registers a LocationListener on wifiAssistant; otherwise it asks wifiAssistant to enable Wi-Fi
 * and waits for WifiStateListener. Each inner listener moves its work to the main thread and then
 * shows a dialog, (re)starts the connector or finishes the host activity. attachView must run
 * before onStart or any callback, because view is lateinit and the callbacks, retryConnection and
 * stopConnection all use it.
 */
package de.meldalio.simpleactivation.sdk.ui.connect

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.ProtocolListener
import de.meldalio.simpleactivation.sdk.business.WifiActionCallback
import de.meldalio.simpleactivation.sdk.business.WifiController
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.ConnectionCallback
import de.meldalio.simpleactivation.sdk.business.DataTransferCallbacks
import de.meldalio.simpleactivation.sdk.business.ServiceCallbacks
import de.meldalio.simpleactivation.sdk.business.SessionCallbacks
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus
import de.meldalio.simpleactivation.sdk.business.WifiDirectController
import de.meldalio.simpleactivation.sdk.core.navigation.runOnMainThread
import de.meldalio.simpleactivation.sdk.repository.StateListener

class ConnectPresenter(private val context: Context,
                       private val wifiConnector: WifiP2pConnector,
                       private val wifiAssistant: WifiController,
                       private val locationAssistant: ProtocolListener,
                       private val deviceManager: TaskStatus)
    : EstablishConnectionContract.EstablishConnectionPresenter {

    /**
     * Set only by attachView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var view: EstablishConnectionContract.EstablishConnectionView

    override fun onStart() {
        super.onStart()
        requestWifiAccess()
        // stopLocationListening checks the same condition, so the no-op callbacks replace only
        // callbacks that were actually installed.
        if (deviceManager.isSuccessful()) {
            startLocationListening()
        }
    }

    override fun onStop() {
        super.onStop()
        stopLocationListening()
        // Stops the listener registered in requestLocationAccess()
        if (deviceManager.isFinished()) {
            wifiAssistant.stopListening()
        }
    }

    override fun attachView(view: EstablishConnectionContract.EstablishConnectionView) {
        this.view = view
        // The title dialog appears as soon as a view is attached, before any Wi-Fi result arrives.
        view.showDialogMessage(R.string.establish_connection_title)
    }

    override fun detachView() {
        super.detachView()
        // This repeats the step onStop already took, which only sets the no-op callbacks again;
        // stopConnection then needs the view still attached for its animation call.
        stopLocationListening()
        stopConnection()
    }

    override fun onDeviceSelected(device: WifiP2pDevice) {
        // The result is reported to the ConnectionListener given to the most recent start or retry
        // call.
        wifiConnector.connectToDevice(device)
    }

    fun stopConnection() {
        view.stopConnectionAnimation()

        // A connector that was never started is left alone.
        if (wifiConnector.isInitialized) {
            wifiConnector.stop()
        }
    }

    fun retryConnection() {
        view.startConnectionAnimation()

        // The first call starts the connector and later calls retry it, each time with a fresh
        // ConnectionListener. For example, onTimeout calls back into here, so timeouts keep
        // retrying until a connection is made or stopConnection runs.
        if (wifiConnector.isInitialized) {
            wifiConnector.retry(ConnectionListener())
        } else {
            wifiConnector.start(ConnectionListener())
        }
    }

    private fun startLocationListening() {
        // When the service connects, the location dialog is dismissed; when it disconnects, the
        // dialog is shown again through observeWifiState.
        locationAssistant.setCallbacks(object : ServiceCallbacks {
            override fun onConnected() {
                view.dismissLocationDialog()
            }

            override fun onDisconnected() {
                observeWifiState()
            }
        })
    }

    // Drops the callbacks set in startLocationListening(), which onStart set only on success.
    private fun stopLocationListening() {
        if (deviceManager.isSuccessful()) {
            // A no-op object replaces the callbacks, so locationAssistant never keeps a reference
            // to this presenter's view after stopping.
            locationAssistant.setCallbacks(NoOpServiceCallbacks)
        }
    }

    private fun observeWifiState() {
        // The dialog's positive action opens location settings, and its negative action closes the
        // host activity.
        view.showLocationDialog(object : DataTransferCallbacks {
            override fun onStart() {
                view.openLocationSettings()
            }
            override fun onStop() {
                view.finishHostActivity()
            }
        })
    }

    private fun requestWifiAccess() {
        // onStop checks the same flag to decide whether the listener registered here must be
        // stopped.
        if (deviceManager.isFinished()) {
            requestLocationAccess()
        } else {
            listenWifiStatus()
        }
    }

    private fun listenWifiStatus() {
        // WifiStateListener starts the connection on success, or shows a toast and finishes the
        // activity on failure.
        wifiAssistant.enableWifi(WifiStateListener())
    }

    private fun requestLocationAccess() {
        wifiAssistant.startListening(LocationListener())
    }

    private fun showDeviceData() {
        // onReady opens the system screen named by WifiDirectController.wifiSettingsAction(), and
        // onClosed finishes the host activity.
        view.showWifiP2pDialog(object : SessionCallbacks {
            override fun onReady() {
                view.openWifiSettings(WifiDirectController.wifiSettingsAction())
            }
            override fun onClosed() {
                view.finishHostActivity()
            }
        })
    }

    /**
     * Every callback posts to the main thread because each one touches the view.
     */
    inner class ConnectionListener : ConnectionCallback {
        override fun onDevicesFound(devices: List<WifiP2pDevice>) {
            runOnMainThread { view.showDeviceList(devices) }
        }
        override fun onConnected() {
            runOnMainThread { view.proceedToNextStep() }
        }
        override fun onTimeout() {
            runOnMainThread {
                retryConnection()
            }
        }
    }

    inner class WifiStateListener : WifiActionCallback {
        override fun onSuccess() {
            runOnMainThread {
                retryConnection()
            }
        }
        override fun onFailure() {
            runOnMainThread {
                view.showToast(R.string.can_not_enable_wifi)
                view.finishHostActivity()
            }
        }
    }

    inner class LocationListener : StateListener {
        /**
         * The state value is ignored, so any change opens the device dialog, while onReset
         * restarts the connection.
         */
        override fun onStateChanged(state: Int) {
            runOnMainThread {
                showDeviceData()
            }
        }
        override fun onReset() {
            runOnMainThread {
                retryConnection()
            }
        }
    }
}

/**
 * Has empty bodies so that a detached presenter can swap out its real callbacks without passing
 * null.
 */
private object NoOpServiceCallbacks : ServiceCallbacks {
    override fun onConnected() {}
    override fun onDisconnected() {}
}
