/*
 * Presenter for the receiving device's connecting screen. attachView sets the title. resume and
 * pause start and stop the connecting animation, so it runs only while the screen is in the
 * foreground. An EventTransferStart from the bus moves the view on. cancelTransfer reports the
 * connection as failed and cancels the restore service. The view must be attached before resume,
 * pause or any bus event, since each of them uses the lateinit view.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import android.content.Context
import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferStart
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Implementation of the receive info presenter.
 */
internal class ReceiveInfoPresenter(
    private val context: Context,
    private val rxBus: EventBus,
    private val commProtocolBridge: WifiP2pConnectionCallbacks
) : ReceiveInfoContract.ReceivePresenter {

    /**
     * Bus errors are dropped without logging, and after an error the subscription delivers no
     * further EventTransferStart until start runs again.
     */
    private object IgnoreErrorHandler : Action1<Throwable> {
        private fun ignoreBusError(e: Throwable?) {
        }

        override fun call(t: Throwable?) = ignoreBusError(t)
    }

    /**
     * Set by attachView; resume, pause and onEvent throw if it is still unset.
     */
    lateinit var view: ReceiveInfoContract.ReceiveInfoView
    private var busSubscription: Subscription? = null

    override fun start() {
        super.start()
        // Events are observed on the main thread because onEvent calls the view. The subscription
        // is released in stop.
        busSubscription = rxBus.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ event ->
                onEvent(event)
            }, IgnoreErrorHandler)
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    override fun attachView(view: ReceiveInfoContract.ReceiveInfoView) {
        this.view = view
        view.showTitle(R.string.receive_device_info_title)
    }

    fun onEvent(event: Any) {
        // Only EventTransferStart is acted on; every other event is ignored.
        when (event) {
            is EventTransferStart -> {
                view.navigateNext()
            }
        }
    }

    override fun stop() {
        super.stop()
        busSubscription?.unsubscribe()
    }

    override fun create(bundle: Bundle?) {
        super.create(bundle)
    }

    override fun resume() {
        super.resume()

        view.showConnecting()
    }

    override fun pause() {
        super.pause()

        view.hideConnecting()
    }

    override fun destroy() {
        super.destroy()
    }

    /**
     * Cancels connection and clears working service, if any.
     */
    override fun cancelTransfer() {
        // The P2P callbacks learn of the failure first, and then the restore service is cancelled.
        commProtocolBridge.onConnectionFailed()
        RestoreDataService.controller.cancelRestore(context)
    }
}
