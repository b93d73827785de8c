/*
 * Handles entry-screen decisions. onCreate initializes appManager and checks storage permissions,
 * then either asks the view for the missing ones or starts backupController directly. The
 * activity's permission result comes back as onPermissionsGranted, which starts the controller, or
 * onPermissionsDenied, which shows a toast and closes. Each button click stores an OperationMode
 * in preferences before navigating, so the next screen can read the chosen mode. attachView also
 * sets up tracking and encryption and must run before onCreate, which uses the view.
 */
package de.meldalio.simpleactivation.sdk.ui.entrypoint

import android.content.pm.PackageManager
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.business.AndroidPermissionChecker
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode

class EntryPointPresenter(private val preferences: AppSettings,
                          private val backupController: BackupController,
                          private val permissionChecker: PermissionChecker,
                          private val backupEncryptionHelper: EncryptionToggle,
                          private val analyticsTracker: Tracker,
                          private val appManager: AppManager)
    : EntryPointContract.Presenter {

    /**
     * Assigned in attachView; both checkPermissions and onStart read it.
     */
    lateinit var view: EntryPointContract.View

    override fun onCreate() {
        super.onCreate()
        appManager.initialize()
        checkPermissions()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so update registration repeats each time the screen becomes
        // visible.
        view.checkUpdates()
    }

    override fun attachView(view: EntryPointContract.View) {
        this.view = view
        analyticsTracker.setupTracking()
        backupEncryptionHelper.setUpEncryption()
    }

    override fun onPermissionsGranted() {
        backupController.start()
    }

    override fun onPermissionsDenied() {
        view.showMessage(R.string.permissions_not_granted_msg)
        // The toast is requested before the activity is closed.
        view.closeActivity()
    }

    override fun onTransferClicked() {
        // The mode is saved before navigating, so the opened screen already sees TRANSFER;
        // onBackupClicked does the same with BACKUP.
        OperationMode.setOperationMode(OperationMode.TRANSFER, preferences)
        view.openTransfer()
    }

    override fun onBackupClicked() {
        OperationMode.setOperationMode(OperationMode.BACKUP, preferences)
        view.openBackup()
    }

    private fun checkPermissions() {
        val permissions = findMissingPermissions()
        if (permissions.isNotEmpty()) {
            view.requestPermissions(permissions)
        } else {
            backupController.start()
        }
    }

    /**
     * Only the keys of storagePermissions are checked. An empty result skips the request and starts
     * the backup controller.
     */
    private fun findMissingPermissions(): List<String> {
        // Only keys reported as PERMISSION_DENIED remain. For example, with two keys of which one
        // is denied, only that one is requested.
        return AndroidPermissionChecker.storagePermissions.keys.filter { entry ->
            permissionChecker.checkPermissionGranted(entry) == PackageManager.PERMISSION_DENIED
        }
    }
}
