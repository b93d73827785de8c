/*
 * Drives the cancel screen from the stored operation, backup and device modes. attachView picks
 * the title and message for the current mode, start subscribes to the event bus to show or hide
 * progress, and stop unsubscribes. onCancelClicked cancels the matching backup, send or receive
 * work through the app manager and then always closes the screen. The view must be attached before
 * start, because event handling uses it.
 */
package de.meldalio.simpleactivation.sdk.ui.cancel

import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventDataCleared
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferCancel
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class CancelPresenterImpl(
        private val appManager: AppManager,
        private val preferences: AppSettings,
        private val bus: EventBus
): CancelContract.CancelPresenter {

    /**
     * Set only by attachView, so any event or click handled before that throws because the
     * property is uninitialized.
     */
    lateinit var view: CancelContract.CancelView
    private var subscription: Subscription? = null

    private fun handleEvent(event: Any) {
        // Both cancel events are handled alike, and any other event type except EventDataCleared
        // is ignored.
        if (event is EventTransferCancel || event is EventBackupCancel) {
            onTransferCancelled()
        } else if (event is EventDataCleared) {
            view.hideProgress()
        }
    }

    /**
     * Progress is shown only on the receiving side of a transfer: TRANSFER with RECEIVE shows it,
     * while TRANSFER with SEND or any BACKUP mode does nothing. EventDataCleared hides it again.
     */
    private fun onTransferCancelled() {
        if (OperationMode.getOperationMode(preferences) == OperationMode.TRANSFER
                && DeviceMode.getDeviceMode(preferences) === DeviceMode.RECEIVE) {
            view.showProgress()
        }
    }

    override fun start() {
        super.start()
        // Each start creates a fresh subscription that stop ends. Events are delivered on the main
        // thread, so view calls happen there, and errors go to ErrorAction.
        subscription = bus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Action1 { handleEvent(it) }, ErrorAction)
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    override fun attachView(view: CancelContract.CancelView) {
        this.view = view

        // For example, BACKUP with RESTORE_DESKTOP shows the restoration texts, while a NONE mode
        // only logs and leaves title and message unset.
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.BACKUP -> when (BackupMode.getBackupMode(preferences)) {
                BackupMode.CREATE_SMART_PHONE, BackupMode.CREATE_DESKTOP -> {
                    this.view.setTitle(R.string.backup_creation_cancelled_title)
                    this.view.setMessage(R.string.backup_creation_cancelled_text)
                }
                BackupMode.RESTORE_SMART_PHONE, BackupMode.RESTORE_DESKTOP -> {
                    this.view.setTitle(R.string.backup_restoration_cancelled_title)
                    this.view.setMessage(R.string.backup_restoration_cancelled_text)
                }
                BackupMode.NONE -> Timber.e("Invalid backup mode! None")
                else -> {}
            }
            OperationMode.TRANSFER -> {
                this.view.setTitle(R.string.transfer_cancelled_title)
                this.view.setMessage(R.string.transfer_cancelled_text)
            }
            OperationMode.NONE -> Timber.e("Invalid device mode! None")
            else -> {}
        }
    }

    override fun stop() {
        super.stop()
        subscription?.unsubscribe()
    }

    override fun onCancelClicked() {
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.BACKUP -> appManager.cancelBackup()
            OperationMode.TRANSFER -> when (DeviceMode.getDeviceMode(preferences)) {
                DeviceMode.SEND -> appManager.cancelSend()
                DeviceMode.RECEIVE -> appManager.cancelReceive()
                DeviceMode.NONE -> Timber.e("Invalid device mode! None")
                else -> {}
            }
            OperationMode.NONE -> Timber.e("Invalid operation mode! None")
            else -> {}
        }
        // Runs whatever mode is stored, including NONE, so every click closes the screen.
        view.closeActivity()
    }

    /**
     * Logs bus errors as warnings; after an error the subscription receives no further events.
     */
    private object ErrorAction : Action1<Throwable> {
        override fun call(t: Throwable) {
            Timber.w(t, "Rx bus error!")
        }
    }
}
