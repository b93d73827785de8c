/*
 * Pairs the entry screen's interfaces: the presenter receives clicks and permission results, and
 * the view performs the permission requests, toasts, update checks and navigation it is told to
 * do.
 */
package de.meldalio.simpleactivation.sdk.ui.entrypoint

import de.meldalio.simpleactivation.sdk.ui.BasePresenter
import de.meldalio.simpleactivation.sdk.ui.MvpView

class EntryPointContract {

    interface View : MvpView {

        fun requestPermissions(permissions: List<String>)
        fun showMessage(messageId: Int)
        fun checkUpdates()
        fun openTransfer()
        fun openBackup()
        fun closeActivity()
    }

    interface Presenter : BasePresenter<View> {

        fun onPermissionsGranted()
        fun onPermissionsDenied()
        fun onTransferClicked()
        fun onBackupClicked()
    }
}
