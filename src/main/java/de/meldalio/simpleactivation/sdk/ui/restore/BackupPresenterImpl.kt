/*
 * Drives the backup and restore screen by turning event-bus events and user input into view calls
 * and controller actions. start subscribes to the bus and then starts the app process. Events are
 * delivered on the main thread to onEvent, which maps each event type to view updates.
 * onButtonClicked picks an action by comparing the clicked text with the view's back-stack tags.
 * The presenter shares two pieces of state, the lateinit view and the nullable subscription, so
 * attachView must run before any event, click or mode check, and stop releases the subscription.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupError
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupProgress
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCall
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCategory
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreContact
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSms
import de.meldalio.simpleactivation.sdk.repository.model.EventScanFile
import de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter
import de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class BackupPresenterImpl internal constructor(
    private val appManager: AppManager,
    private val rxBus: EventBus,
    private val preferences: AppSettings,
    private val backupController: BackupController,
    private val clearDataController: ClearProcess
) : BackupPresenter {

    /**
     * Holds the live bus subscription. It is null before start and after stop.
     */
    private var subscription: Subscription? = null
    /**
     * Set only by attachView. Reading it earlier, for example when an event arrives or a button is
     * clicked, throws UninitializedPropertyAccessException.
     */
    private lateinit var view: BackupView

    /**
     * Listen to events coming from the event bus.
     */
    private fun subscribeToEvents() {
        // observeOn moves delivery to the main thread so onEvent can touch the view, and
        // subscribeOn performs the subscribe work on a new thread. Per the RxJava contract, an
        // error reaching the logger ends this subscription, so no later events are delivered until
        // the next start.
        subscription = rxBus.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(
                BackupEventAction(this::onEvent),
                BackupErrorLogger.ERROR_LOGGER
            )
    }

    private fun unsubscribe() {
        // The null check makes a second call a no-op, for example when stop runs twice.
        if (subscription != null) {
            subscription!!.unsubscribe()
            subscription = null
        }
    }

    override fun start() {
        super.start()
        // The subscription is made before startProcess, so events the bus emits from that point on
        // reach onEvent.
        subscribeToEvents()
        appManager.startProcess()
    }

    override fun saveState(out: Bundle) {
        // Adds nothing beyond the superclass, so the subscription and view are not saved and must
        // be rebuilt through attachView and start.
        super.saveState(out)
    }

    fun onEvent(event: Any) {
        // Dispatches on the runtime type; any event type not listed here is silently ignored. The
        // five restore progress events all lead to showFinished, the same call EventBackupFinish
        // makes.
        when (event) {
            is EventBackupProgress -> view.showProgress()
            is EventRestoreCategory, is EventScanFile, is EventRestoreContact, is EventRestoreCall, is EventRestoreSms -> view.showFinished()
            is EventBackupFinish -> view.showFinished()
            is EventRestoreFinished -> view.showRestoreDone()
            is EventBackupError -> {
                // The process is finished before the error text and the done state are shown.
                appManager.finishProcess()
                view.showErrorId(R.string.backup_error)
                view.showDone()
            }
            is EventBackupCancel -> view.showErrorMessage(event.errorMessage)
            is EventRestoreCancel -> {
                appManager.finishProcess()
                view.showDone()
            }
            is EventAppFinished -> {
                Timber.d("UI notified with finish event")
            }
        }

    }

    override fun attachView(view: BackupView) {
        this.view = view
    }

    /**
     * Actions are chosen by the back-stack tag of the screen on top. Unknown text changes nothing
     * and returns false.
     */
    override fun onButtonClicked(text: String): Boolean {
        if (text == view.selectionTag) {
            backupController.acceptBackup()
            appManager.finishProcess()
            view.showDone()
        } else if (text == view.desktopBackupDetailsTag) {
            // The desktop-details path starts the restore, clears data, finishes the process and
            // then shows done, in that order.
            backupController.startRestore()
            clearDataController.clearData()
            appManager.finishProcess()
            view.showDone()
        } else if (text == view.unzipInProgressTag) {
            view.showHint()
        } else if (text == view.unzipFinishedTag) {
            view.showInfoPage()
        } else if (text == view.backupDataTag || text == view.unzipCancelledTag) {
            appManager.finishProcess()
            view.showFinishDialog()
        } else {
            // Unmatched text returns false without calling any controller or view method. Every
            // matched branch falls through to return true.
            return false
        }
        return true
    }

    override fun checkBackupMode() {
        // The mode is read from preferences on every call. Only RESTORE_DESKTOP opens the desktop
        // screen; every other mode value goes to showRestoreStarted.
        val backupMode = BackupMode.getBackupMode(preferences)

        when (backupMode) {
            BackupMode.RESTORE_DESKTOP -> view.showRestoreDesktop()
            else ->
                view.showRestoreStarted()
        }
    }

    override fun onHintRequested(text: String) {
        // Only the unzip-in-progress tag produces a hint. Any other text is ignored, and no result
        // is reported, unlike onButtonClicked.
        if (text == view.unzipInProgressTag) {
            view.showHint()
        }
    }

    override fun onCancelRequested() {
        // Only finishes the process; the view is not updated here.
        appManager.finishProcess()
    }

    override fun stop() {
        super.stop()
        // After this, bus events no longer reach the view until start subscribes again.
        unsubscribe()
    }
}
