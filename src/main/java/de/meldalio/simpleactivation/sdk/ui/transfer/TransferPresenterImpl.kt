/*
 * Connects the transfer screen to the event bus and the connection layer. attachView must run
 * before start, because start reads both lateinit fields. start subscribes to bus events and shows
 * the categories loaded from settings, and each progress event is then forwarded to the view.
 * Cancelling records a tracking event for the stored device mode and reports the connection as
 * lost.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferProgress
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class TransferPresenterImpl(private val bus: EventBus,
                            private val commProtocolBridge: WifiP2pConnectionCallbacks,
                            private val preferences: AppSettings,
                            private val tracker: Tracker) : TransferContract.TransferPresenter {

    lateinit var view: TransferContract.TransferView

    lateinit var transferInfoData: InfoData

    private var subscription: Subscription? = null

    override fun attachView(view: TransferContract.TransferView) {
        this.view = view
        // This is a snapshot taken from settings at attach time; later progress arrives through
        // bus events instead.
        transferInfoData = preferences.getInfoData()
    }

    override fun start() {
        super.start()
        // Events are produced on a new thread but delivered on the main thread, so handleEvent can
        // touch the view directly.
        subscription = bus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ handleEvent(it) }, { Timber.w(it, "Rx bus error!") })

        view.showCategories(transferInfoData.categoriesInfo)
    }

    override fun cancelTransfer() {
        // The mode comes from settings, not from the fragment's arguments; in every branch, NONE
        // included, the connection is still reported lost afterwards.
        when (DeviceMode.getDeviceMode(preferences)) {
            DeviceMode.SEND -> {
                tracker.trackEvent(TrackingData.Event.CANCEL_TRANSFER_SEND, false)
            }
            DeviceMode.RECEIVE -> {
                tracker.trackEvent(TrackingData.Event.CANCEL_TRANSFER_RECEIVE, false)
            }
            DeviceMode.NONE -> {
                Timber.e("Device is is an invalid state! None")
            }
        }

        commProtocolBridge.onConnectionLost()
    }

    /**
     * Events of any other type are ignored.
     */
    fun handleEvent(event: Any) {
        when (event) {
            is EventTransferProgress -> view.updateTransferInfo(event.infoData)
        }
    }

    override fun stop() {
        super.stop()
        // Stops event delivery so that no progress reaches the view after stop; each call to start
        // creates a fresh subscription.
        subscription?.unsubscribe()
        view.dismissDialog()
    }

}
