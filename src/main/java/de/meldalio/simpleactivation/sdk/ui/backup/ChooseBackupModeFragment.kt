/*
 * Lets the user pick create, restore or more info. Each button is routed to the presenter, and the
 * presenter's decisions come back as navigation through the host's BackupCallback. The host must
 * implement that interface, or attaching throws. Permission requests go out under a fixed request
 * code, and the result is reduced to granted or denied for the presenter. The action bar is hidden
 * when the view is created.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideActionBar
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract.ChooseBackupModePresenter
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract.ChooseBackupModeView

class ChooseBackupModeFragment : MvpFragment<ChooseBackupModeView, ChooseBackupModePresenter>(), ChooseBackupModeView {

    /**
     * Set in onAttach from the host context; any open call made before attach throws an
     * uninitialised-property error.
     */
    lateinit var callback: BackupCallback

    override fun requestPermissions(permissions: List<String>) {
        // 1444 is the request code checked in onRequestPermissionsResult
        requestPermissions(permissions.toTypedArray(), 1444)
    }

    override fun setActionBarTitle(titleRes: Int) {
        (activity as AppCompatActivity?)?.setToolbarTitle(titleRes)
    }

    override fun createPresenter(): ChooseBackupModePresenter = SdkApplication.graph.chooseBackupModePresenter()

    override fun showToast(messageRes: Int) {
        activity?.showToastResource(messageRes)
    }

    override fun openCreateBackup() {
        callback.openCreateBackup()
    }

    override fun openRestoreBackup() {
        callback.openRestoreBackup()
    }

    override fun openMoreInfo() {
        callback.openMoreInfo()
    }

    override fun showAppInfo() {
        activity?.restartToHelpApp()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BackupCallback) {
            callback = context
        } else {
            throw IllegalStateException("Must be attached to Backup view")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).hideActionBar()
        return inflater.inflate(R.layout.fragment_choose_backup_mode, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Results for other request codes are ignored. An empty result array counts as denied, as does
     * any single denied entry; for example, granted plus denied goes to onPermissionsDenied, and
     * only an all-granted array reaches onPermissionsGranted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1444) {
            if (grantResults.isEmpty() || grantResults.any { it == PackageManager.PERMISSION_DENIED }) {
                presenter.onPermissionsDenied()
            } else {
                presenter.onPermissionsGranted()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached before the click listeners are set, so no click reaches it
        // before it has this view.
        presenter.attachView(this)

        view.findViewById<Button>(R.id.createBackupButton).setClickListenerSafe {
            presenter.onCreateClicked()
        }
        view.findViewById<Button>(R.id.restoreBackupButton).setClickListenerSafe {
            presenter.onRestoreClicked()
        }
        view.findViewById<Button>(R.id.moreInfoButton).setClickListenerSafe {
            presenter.onMoreInfoClicked()
        }
    }
}
