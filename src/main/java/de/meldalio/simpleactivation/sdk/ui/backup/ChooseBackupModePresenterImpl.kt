/*
 * Drives the choose-backup-mode screen. A create or restore click stores a BackupMode in
 * preferences, then checks the permissions listed in AndroidPermissionChecker.permissionMinSdks
 * and either asks the view to request the missing ones or acts on the stored mode at once. When
 * the view reports the permissions granted, that same mode handling runs; when it reports them
 * denied, the title shows an error and app info opens. Between start and stop it listens on the
 * event bus, and an EventBackupStart opens the restore screen on the main thread.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.AndroidPermissionChecker
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupStart
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ChooseBackupModePresenterImpl(
    private val preferences: AppSettings,
    private val permissionChecker: PermissionChecker,
    private val backupController: BackupController,
    private val rxBus: EventBus
) : ChooseBackupModeContract.ChooseBackupModePresenter {

    /**
     * Set by attachView, which must run before any click, permission result or bus event is
     * handled, or access throws UninitializedPropertyAccessException.
     */
    private lateinit var view: ChooseBackupModeContract.ChooseBackupModeView
    /**
     * Non-null only while bus events are being received.
     */
    private var subscription: Subscription? = null

    override fun start() {
        super.start()
        // Each call replaces subscription, so pair it with stop to release the earlier
        // one; otherwise the old one keeps receiving events.
        subscribeRx()
    }

    override fun attachView(view: ChooseBackupModeContract.ChooseBackupModeView) {
        this.view = view
        view.setActionBarTitle(R.string.backup_info_title)
    }

    override fun stop() {
        unsubscribeRx()
    }

    override fun onCreateClicked() {
        BackupMode.setBackupMode(BackupMode.CREATE_DESKTOP, preferences)
        refreshState()
    }

    override fun onRestoreClicked() {
        BackupMode.setBackupMode(BackupMode.RESTORE_DESKTOP, preferences)
        refreshState()
    }

    override fun onMoreInfoClicked() {
        view.openMoreInfo()
    }

    /**
     * Mode stays stored, so a later create or restore click retries the permission check.
     */
    override fun onPermissionsDenied() {
        view.setActionBarTitle(R.string.permissions_not_granted_msg)
        view.showAppInfo()
    }

    /**
     * Works after the asynchronous permission dialog because applyBackupMode reads the mode back
     * from preferences, not from the click.
     */
    override fun onPermissionsGranted() = applyBackupMode()

    private fun refreshState() {
        val missingPermissions = getMissingPermissions()
        // An empty list means every listed permission is granted, so the mode is applied without a
        // dialog.
        if (missingPermissions.isEmpty()) {
            applyBackupMode()
        } else {
            view.requestPermissions(missingPermissions)
        }
    }

    private fun getMissingPermissions(): List<String> {
        val missing: MutableList<String> = ArrayList()
        // Only the map's keys are consulted; its values play no part here.
        for (permission in AndroidPermissionChecker.permissionMinSdks.keys) {
            // -1 marks a permission that is not granted
            if (-1 == permissionChecker.checkPermissionGranted(permission)) {
                missing.add(permission)
            }
        }
        return missing
    }

    private fun applyBackupMode() {
        // Reading from preferences lets both the click path and the later permission callback
        // share one dispatch.
        val currentBackupMode: BackupMode = BackupMode.getBackupMode(preferences)
        when (currentBackupMode) {
            // Both create variants lead to the same screen.
            BackupMode.CREATE_SMART_PHONE,
            BackupMode.CREATE_DESKTOP -> view.openCreateBackup()
            BackupMode.RESTORE_SMART_PHONE -> view.openRestoreBackup()
            // Desktop restore opens no screen here; the controller takes over.
            BackupMode.RESTORE_DESKTOP -> backupController.restoreFromDesktop()
            BackupMode.NONE -> Timber.e("Backup is in an invalid state ! None")
            else -> {}
        }
    }

    private fun subscribeRx() {
        // Work subscribes on the IO scheduler but delivery is on the main thread, so handleRxEvent
        // may touch the view. In RxJava an error ends the stream; LogErrorAction only logs it, and
        // no more events arrive until start subscribes again.
        subscription = rxBus.events.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(FunctionActionAdapter(::handleRxEvent), LogErrorAction)
    }

    private fun unsubscribeRx() {
        // The ?. lets stop run when nothing was subscribed, and clearing the field makes a
        // repeated stop do nothing.
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Only EventBackupStart is acted on; every other event is ignored.
     */
    private fun handleRxEvent(event: BusEvent) {
        when (event) {
            is EventBackupStart -> {
                view.openRestoreBackup()
            }

            else -> {}
        }
    }
}
