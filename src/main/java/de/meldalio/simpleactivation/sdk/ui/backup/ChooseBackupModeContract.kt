/*
 * Presenter and view pair for the screen that chooses between creating a backup, restoring one or
 * reading more about it. The presenter also receives permission outcomes, and the view can request
 * permissions, show toasts and navigate onward.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface ChooseBackupModeContract {
    interface ChooseBackupModePresenter : Presenter<ChooseBackupModeView> {
        fun onCreateClicked()
        fun onRestoreClicked()
        fun onMoreInfoClicked()
        fun onPermissionsDenied()
        fun onPermissionsGranted()
    }
    interface ChooseBackupModeView : MvpView {
        fun requestPermissions(permissions: List<String>)
        fun setActionBarTitle(titleRes: Int)
        fun showToast(messageRes: Int)
        fun openCreateBackup()
        fun openRestoreBackup()
        fun openMoreInfo()
        fun showAppInfo()
    }

}
