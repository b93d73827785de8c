/*
 * Shows the entry screen, whose two buttons lead to the transfer or backup flow. The presenter
 * comes from SdkApplication.graph, and the activity forwards clicks and permission results to it.
 * The presenter calls back through the View methods to request permissions, show toasts, check
 * updates or navigate away. In onCreate, injection and attachView run before presenter.onCreate,
 * because the presenter may immediately ask the view for permissions.
 */
package de.meldalio.simpleactivation.sdk.ui.entrypoint

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.network.CrashReporter
import de.meldalio.simpleactivation.sdk.ui.MvpActivity
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity
import kotlinx.android.synthetic.main.activity_entry_point.*
import javax.inject.Inject

class EntryPointActivity : MvpActivity<EntryPointContract.View, EntryPointContract.Presenter>(), EntryPointContract.View {

    @Inject
    lateinit var hockeyHelper: CrashReporter

    override fun createPresenter(): EntryPointContract.Presenter =
            SdkApplication.graph.entryPointPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry_point)

        // Injection must happen before onStart, where the presenter's checkUpdates call uses
        // hockeyHelper.
        SdkApplication.graph.inject(this)

        // attachView comes first because presenter.onCreate may call requestPermissions on this
        // view.
        presenter.attachView(this)
        presenter.onCreate()

        transferButton.setClickListenerSafe(View.OnClickListener { n -> presenter.onTransferClicked() })
        backupButton.setClickListenerSafe(View.OnClickListener{ n -> presenter.onBackupClicked() })
    }

    override fun onBackPressed() {
        // With no fragment on the back stack, Back leaves the same way closeActivity does.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            restartToHelpApp()
        }
    }

    override fun checkUpdates() {
        hockeyHelper.register(this)
    }

    override fun showMessage(messageId: Int) {
        showToastResource(messageId)
    }

    override fun requestPermissions(permissions: List<String>) {
        // This calls the framework overload that takes an array and a request code; the answer
        // arrives in onRequestPermissionsResult.
        requestPermissions(permissions.toTypedArray(), REQUEST_CHECK_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for any other request code are ignored.
        when (requestCode) {
            REQUEST_CHECK_PERMISSIONS -> {
                // An empty grantResults array means the request was cancelled and is treated as denied.
                if (grantResults.isNotEmpty() && grantResults.none { it == PackageManager.PERMISSION_DENIED }) {
                    // A single denial anywhere sends the whole request to the denied path; for
                    // example, GRANTED plus DENIED counts as denied.
                    presenter.onPermissionsGranted()
                } else {
                    presenter.onPermissionsDenied()
                }
            }
        }
    }

    override fun openTransfer() {
        restartActivityOfClass(WelcomeActivity::class.java)
    }

    override fun openBackup() {
        restartActivityOfClass(BackupActivity::class.java)
    }

    override fun closeActivity() {
        restartToHelpApp()
    }

    companion object {
        /**
         * The same constant both tags the request and selects the branch in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CHECK_PERMISSIONS = 1444
    }
}
