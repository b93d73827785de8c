/*
 * Drives a Wi-Fi P2P connection as a state machine. After start, WifiP2pBridge forwards peer,
 * connection-info and own-device events to the current ConnectionState. start subscribes to the
 * event bus, arms a 10 s timeout and registers for updates; stop and retry undo those steps. When
 * a timeout fires on the main-thread handler, it reports failure to the protocol bridge and moves
 * to IdleState. setState tells the ConnectionCallback about a connection or a timeout as states
 * change. Bus events about protocol initialisation either re-run the current state's entry hook or
 * drop back to IdleState.
 */
package de.meldalio.simpleactivation.sdk.business

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.os.Handler
import android.os.Looper
import de.meldalio.simpleactivation.sdk.core.navigation.UiExtensions
import de.meldalio.simpleactivation.sdk.repository.StateListener
import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge
import de.meldalio.simpleactivation.sdk.repository.WifiP2pListener
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventMultipleSendersConnected
import de.meldalio.simpleactivation.sdk.repository.model.EventProtocolInitError
import de.meldalio.simpleactivation.sdk.repository.model.EventProtocolInitialized
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class WifiP2pConnectionManager(
    private val context: Context,
    private val preferences: AppSettings,
    private val commProtocolBridge: WifiP2pConnectionCallbacks,
    private val wifiP2pBridge: WifiP2pBridge,
    private val rxBus : EventBus
) : WifiP2pConnector {

    /**
     * This handler carries only the timeouts posted by scheduleTimeout, so clearing it in
     * scheduleTimeout, retry and stop affects only those timeouts.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The machine starts in WifiP2pAvailableState, and retry puts it back there.
     */
    private var state: ConnectionState = WifiP2pAvailableState(this)

    private var callback: ConnectionCallback? = null
    /**
     * start sets this flag, and stop, retry and disconnect clear it; it backs isInitialized.
     */
    private var connected: Boolean = false

    /**
     * Moving to IdleState here also calls the callback's onTimeout through setState.
     */
    private fun onConnectTimeout() {
        Timber.w("Connecting timed out...")
        commProtocolBridge.onConnectionFailed()
        setState(IdleState(this))
    }


    private var subscription: Subscription? = null

    fun getState(): ConnectionState
    {
        return state
    }
    /**
     * Earlier callbacks are cleared before posting, so each call replaces the pending timeout. For
     * example, connectToDevice replaces the 10000 ms timeout from start with one of 30000 ms.
     */
    fun scheduleTimeout(timeout: Long) {

        UiExtensions.removeAllCallbacks(handler);
        handler.postDelayed({ onConnectTimeout() }, timeout)

    }

    /**
     * EventProtocolInitialized re-enters the current state without replacing it. An init error and
     * multiple connected senders both move to IdleState, which reports onTimeout.
     */
    fun onEvent(event: BusEvent) {

        if (event is EventProtocolInitialized) {
            getState().onEntered()
        } else if (event is EventProtocolInitError) {
            setState(IdleState(this))
        } else if (event is EventMultipleSendersConnected) {
            setState(IdleState(this))
        }

    }
    fun subscribeToBus()
    {

        // Events arrive on the main thread, the same thread as the timeout handler. Bus errors are
        // only logged.
        subscription =
            rxBus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Action1<BusEvent> { this.onEvent(it)}, Action1<Throwable> { Timber.w(it, "RxBus error!") })


    }

    fun unsubscribeFromBus()
    {
        subscription?.let {
            it.unsubscribe()
        }
    }

    override val deviceMode : DeviceMode
        get() = DeviceMode.getDeviceMode(preferences)

    override val isInitialized: Boolean get() = connected

    /**
     * Any exception from the bridge is printed and resets the machine to IdleState, which also
     * reports a timeout to the callback.
     */
    override fun connectProtocol(info: WifiP2pInfo) {

        try {
            commProtocolBridge.onConnectionInfoAvailable(info)


        } catch (e: Exception) {
            e.printStackTrace()
            setState(IdleState(this))
        }
    }


    /**
     * Arms a 30 s timeout, then asks the bridge to connect by the peer's MAC address.
     */
    override fun connectToDevice(device: WifiP2pDevice) {
        scheduleTimeout(30000)
        wifiP2pBridge.connectToDevice(device.deviceAddress, null)
    }

    override fun disconnect() {
        wifiP2pBridge.disconnectFromGroup(null)
        this.connected = false
    }

    /**
     * With more than one device, the callback chooses; with exactly one, the manager connects to
     * it directly. An empty list makes first() throw NoSuchElementException.
     */
    override fun processFoundDevices(deviceList: List<WifiP2pDevice>) {
        if (deviceList.size > 1) {
            callback?.onDevicesFound(deviceList)
        } else {
            connectToDevice(deviceList.first())
        }
    }

    /**
     * Tears down as stop does, reports a failure and resets the state. A new start happens only
     * after the bridge answers the unregister request, and it runs on either answer.
     */
    override fun retry(callback: ConnectionCallback) {
        Timber.d("Retry finding and connecting to device...")
        unsubscribeFromBus()
        connected = false
        commProtocolBridge.onConnectionFailed()
        UiExtensions.removeAllCallbacks(handler)
        setState(WifiP2pAvailableState(this))

        wifiP2pBridge.unregisterFromUpdates(object : StateListener {
            override fun onReset() {
                start(callback)
            }

            override fun onStateChanged(errorCode: Int) {
                Timber.w("Retrying but could not stop current discovery error code: $errorCode !!!")
                start(callback)
            }
        })
    }

    /**
     * The side effects run before the field changes, so the log still names the old state.
     * WifiP2pDisconnectState reports onConnected, IdleState reports onTimeout, and ConnectedState
     * arms a 30 s timeout.
     */
    override fun setState(value: ConnectionState) {
        if (value is WifiP2pDisconnectState) {
            callback?.onConnected()
        }
        else if (value is IdleState) {
            callback?.onTimeout()
        }
        else if (value is ConnectedState) {
            scheduleTimeout(30000)
        }

        Timber.d("Transitioned from ${state.javaClass.simpleName} to -> ${value.javaClass.simpleName}")

        state = value
    }

    override fun start(callbacks: ConnectionCallback) {
        Timber.d("Start connection...")
        // This is set before the subscription and registration, so isInitialized is already true
        // while start is running.
        connected = true
        subscribeToBus()
        callback = callbacks
        scheduleTimeout(10000)
        // Each bridge event goes to whichever state is current when it is delivered, so a setState
        // between events changes who handles the next one.
        wifiP2pBridge.registerForUpdates(
            object : WifiP2pListener {

                override fun onInfoAvailable(wifiP2pInfo: WifiP2pInfo) {
                    Timber.d("State: ${getState().javaClass.simpleName} - ON DEVICE CONNECTED TO")
                    getState().onConnectedTo(wifiP2pInfo)
                }
                override fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {
                    Timber.d("State: ${getState().javaClass.simpleName} - ON PEERS AVAILABLE")
                    getState().onPeersAvailable(peers)
                }

                override fun onDeviceChanged(device: WifiP2pDevice)
                {
                    Timber.d("State: ${getState().javaClass.simpleName} - ON THIS DEVICE CHANGED")
                    getState().onThisDeviceChanged(device)
                }
            }, null
        )
    }

    override fun stop() {
        Timber.d("Connection stopped...")
        unsubscribeFromBus()
        // With the callback cleared, later setState calls report nothing.
        callback = null
        connected = false
        wifiP2pBridge.unregisterFromUpdates(null)
        UiExtensions.removeAllCallbacks(handler)
    }
}
