/*
 * Runs the restore-file screen by checking the USB and desktop links and showing the backup file
 * found. start subscribes to bus events on the main thread and then starts the USB watch. A USB
 * status event stops the watch and either shows the no-USB layout or goes on to the desktop check.
 * File events fill in the file name, date, time and formatted size, or show a no-backup message
 * instead. onContinueClicked either resumes a paused process or restarts the watch, which runs the
 * same check chain again.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFileReceived
import de.meldalio.simpleactivation.sdk.repository.model.EventNoBackupFileFound
import de.meldalio.simpleactivation.sdk.repository.model.EventUsbConnectionStatus
import de.meldalio.simpleactivation.sdk.repository.model.Size
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract.RestorePresenter
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract.RestoreView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class RestorePresenterImpl internal constructor(private val rxBus: EventBus,
                                                private val usbManager: ServiceLifecycle,
                                                private val backupProcessManager: ProtocolController,
                                                private val backupController: BackupController) : RestorePresenter {

    /**
     * Holds the active bus subscription, or null when not subscribed.
     */
    private var subscription: Subscription? = null
    /**
     * attachView must run before any bus event or stop call, or this lateinit access
     * throws.
     */
    internal lateinit var view: RestoreView

    /**
     * Checks USB connection and then desktop connection status.
     */
    override fun startUsbWatch() {
        // Also called from onContinueClicked to retry the USB check after a failed one.
        usbManager.start()
    }

    override fun start() {
        super.start()
        // Subscribing first means status events emitted once the watch starts reach onEvent.
        subscribeToEvents()

        startUsbWatch()
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    override fun attachView(view: RestoreView) {
        this.view = view
        // initView runs as soon as the view is stored, before any event can update it.
        this.view.initView()
    }

    fun onEvent(event: Any) {
        // Event types not listed here are ignored.
        when (event) {
            is EventUsbConnectionStatus -> handleUsbStatus(event)
            is EventBackupFileReceived -> showBackupFile(event.fileName, event.date, event.time, event.backupFileSize)
            is EventNoBackupFileFound -> showNoBackupFile()
        }
    }

    private fun handleUsbStatus(eventStatus: EventUsbConnectionStatus) {
        // do not listen for changes anymore
        usbManager.stop()

        if (eventStatus.isConnected) {
            checkDesktopConnection()
        } else {
            view.showLayout(R.layout.dialog_layout_no_usb_connection)
        }
    }

    private fun checkDesktopConnection() {
        // A paused protocol is taken to mean the desktop app is connected; when it is not paused,
        // the no-desktop dialog is shown instead.
        if (!backupProcessManager.isPaused()) {
            view.showLayout(R.layout.dialog_layout_no_desktop_connection)
        } else {
            Timber.d("Desktop app is connected!")
            backupProcessManager.pauseTransfer()
        }
    }

    private fun showBackupFile(fileName: String, fileDate: String, fileTime: String,
                               fileSize: Long) {
        view.showFileName(fileName)
        view.showFileDate(fileDate)
        view.showFileTime(fileTime)
        // Size.print turns the raw Long size into display text before it reaches the view.
        view.showFileSize(Size.print(fileSize))
        // File info and the restore buttons are revealed only after all four fields are set.
        view.showFileInfo()
        view.showRestoreButtons()
    }

    private fun showNoBackupFile() {
        // Hides any file info shown earlier so the no-backup message stands alone.
        view.hideFileInfo()
        view.showNoBackupMessage()
    }

    override fun onContinueClicked() {
        // depending on USB/Desktop connection status take appropriate action
        if (backupProcessManager.isPaused()) {
            // The protocol is paused and we're just waiting for the "continue" action from the user.
            backupController.continueProcess()
        } else {
            // Restarting the watch means the next USB status event repeats the USB and desktop
            // check.
            startUsbWatch()
        }
    }

    private fun subscribeToEvents() {
        // Uses the same threading as the backup screen: delivery on the main thread, with errors
        // going to the logger.
        subscription = rxBus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(RestoreEventAction(this::onEvent),
                        RestoreErrorLogger.ERROR_LOGGER)
    }

    /**
     * Tears down: it stops events and the USB watch, then shows the
     * disconnected state.
     */
    override fun stop() {
        super.stop()
        unsubscribe()
        // The USB watch is stopped here even if handleUsbStatus already stopped it.
        usbManager.stop()
        view.showDisconnected()
    }

    private fun unsubscribe() {
        // The null check makes repeated calls a no-op.
        if (subscription != null) {
            subscription!!.unsubscribe()
            subscription = null
        }
    }
}
