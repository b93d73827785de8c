/*
 * Drives the backup selection screen and hands the chosen backup to BackupController. start
 * subscribes to the event bus and loads the backup list into the view, and stop drops that
 * subscription, so bus events are only handled between those two calls. Selecting a URI enables
 * the start button, and startRestoration passes the URI to the controller. An
 * EventCheckBackupValidity event then either continues the restore or resets it and shows an
 * error. attachView must run before start, because every view call uses the lateinit view.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.content.Context
import android.net.Uri
import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventCheckBackupValidity
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class BackupSelectionPresenterImpl(
        private val context: Context,
        private val bus: EventBus,
        private val appManager: AppManager,
        private val backupController: BackupController,
        private val backupProvider: BackupInfoProvider
) : BackupSelectionContract.BackupSelectionPresenter {

    lateinit var view: BackupSelectionContract.BackupSelectionView

    private var subscription: Subscription? = null
    private var backups: List<BackupInfo> = emptyList()

    /**
     * Uri.EMPTY means nothing is selected; clearSelection sets it back to this value.
     */
    private var selectedUri: Uri = Uri.EMPTY

    override fun attachView(view: BackupSelectionContract.BackupSelectionView) {
        this.view = view

        view.showErrorMessage(R.string.backup_selection_title)
    }

    override fun stop() {
        super.stop()
        // Without this, the bus would keep calling dispatchEvent on a stopped screen.
        subscription?.unsubscribe()
    }

    override fun start() {
        super.start()
        // Events are observed on the main thread because dispatchEvent updates the view.
        subscription = bus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Action1<BusEvent> { dispatchEvent(it) }, BusErrorHandler)

        view.showLoading()

        // Loaded synchronously on the calling thread, so the result replaces the loading state at
        // once; for example, an empty list shows the empty state.
        backups = backupProvider.listBackupInfos()
        if (backups.isEmpty()) {
            view.showEmptyState()
        } else {
            view.showBackups(backups)
        }
    }

    private fun dispatchEvent(event: Any) {
        when (event) {
            is EventCheckBackupValidity -> {
                if (event.isValid) {
                    backupController.continueRestore()
                } else {
                    // After an invalid backup the button stays off until the user selects a URI
                    // again.
                    view.disableStartButton()
                    showInvalidFormatError()
                }
            }
        }
    }

    override fun onBackupUriSelected(backupUri: Uri) {
        selectedUri = backupUri

        view.enableStartButton()
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    private fun showInvalidFormatError() {
        view.showToast(R.string.invalid_backup_format)

        // Resets the controller's restore state after the error toast.
        backupController.resetRestore()
    }


    override fun create(bundle: Bundle?) {
        super.create(bundle)
    }

    override fun resume() {
        super.resume()
    }

    override fun pause() {
        super.pause()
    }

    override fun destroy() {
        super.destroy()
    }

    override fun startRestoration() {
        // prepareRestore runs before restore; the outcome is handled in dispatchEvent when an
        // EventCheckBackupValidity arrives.
        backupController.prepareRestore()
        backupController.restore(uri = selectedUri)
    }

    override fun clearSelection() {
        selectedUri = Uri.EMPTY

        view.disableStartButton()
    }

    /**
     * In RxJava 1 an error ends the subscription, so after logging, no further bus events are
     * handled until start subscribes again.
     */
    object BusErrorHandler : Action1<Throwable> {
        override fun call(e: Throwable) {
            logError(e)
        }

        private fun logError(e: Throwable) {
            Timber.w(e, "Rx bus error!")
        }
    }
}
