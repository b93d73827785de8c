/*
 * Hosts the restore flow: it attaches a BackupPresenter and fills R.id.container with the fragment
 * each presenter callback asks for. Fragments are tagged with the fixed strings exposed as
 * properties. The name of the top back-stack entry is handed to the presenter on back presses and
 * on an interrupted-backup intent, so the presenter can react per screen. Several show methods
 * check for their tag first, so repeated calls do not stack a second copy. The first screen is
 * chosen by checkBackupMode only on a fresh start.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.MvpActivity
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity
import de.meldalio.simpleactivation.sdk.ui.backup.BackupCancelInteractionListener
import de.meldalio.simpleactivation.sdk.ui.backup.BackupDataFragment
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewFragment
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishFragment
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewFragment
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView
import de.meldalio.simpleactivation.sdk.ui.receive.RestorationInteractionListener
import de.meldalio.simpleactivation.sdk.ui.receive.SaveReceivedContentFragment
import de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter
import de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupView
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource

class RestoreBackupActivity : MvpActivity<BackupView, BackupPresenter>(), ReceiveView, BackupView {

    /**
     * Fixed tags naming each screen of the flow. The presenter gets these names back through
     * onButtonClicked and onHintRequested.
     */
    override val selectionTag: String
        get() = "restore_backup_selection"

    override val unzipInProgressTag: String
        get() = "restore_backup_unzip_in_progress"

    override val unzipCancelledTag: String
        get() = "restore_backup_unzip_cancelled"

    override val unzipFinishedTag: String
        get() = "restore_backup_unzip_finished"

    override val backupDataTag: String
        get() = "restore_backup_data"

    /**
     * Used only by this activity for the transfer overview, so it is not part of the view
     * contract.
     */
    val overviewTag: String
        get() = "restore_backup_overview"

    override val desktopBackupDetailsTag: String
        get() = "restore_desktop_backup_details"

    override fun createPresenter(): BackupPresenter = SdkApplication.graph.backupPresenter()

    /**
     * General methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection runs before attachView, and the presenter is attached before any fragment is
        // added, so the fragments' callbacks reach a live view.
        SdkApplication.graph.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.backup_restore_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // On recreation the fragment manager restores the existing screens, so asking the
        // presenter again would add duplicates.
        if (savedInstanceState == null) {
            presenter.checkBackupMode()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The extra defaults to false when absent, so ordinary new intents do nothing.
        val backupInterrupted = intent?.getBooleanExtra("backup.interrupted.key", false) as Boolean
        // Needs at least one back-stack entry, because the top entry's name identifies the screen
        // for the hint.
        if (backupInterrupted && supportFragmentManager.backStackEntryCount > 0) {
            val fragment = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1)
            val tag = fragment.name.orEmpty()
            presenter.onHintRequested(tag)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // The toolbar home button is treated as a back press. Any other item returns false, and
        // the result of super is not used.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        // With an empty back stack, the presenter is told about the cancel and super.onBackPressed
        // then runs.
        if (supportFragmentManager.backStackEntryCount == 0) {
            presenter.onCancelRequested()
        } else {
            val fragment = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1)
            val tag = fragment.name.orEmpty()

            // If presenter has handled the click event then don't close
            // the activity yet.
            if (presenter.onButtonClicked(tag)) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun showHint() {
        // Requires a fragment with unzipInProgressTag that implements
        // BackupCancelInteractionListener, or the cast throws.
        val backup = supportFragmentManager.findFragmentByTag(unzipInProgressTag) as BackupCancelInteractionListener
        backup.onCancelRequested()
    }

    override fun showInfoPage() {
        // Requires the fragment tagged unzipFinishedTag to be present and to implement
        // RestorationInteractionListener, or the cast throws.
        val restoration: RestorationInteractionListener = supportFragmentManager.findFragmentByTag(unzipFinishedTag) as RestorationInteractionListener
        restoration.onBackRequested()
    }

    override fun showErrorId(stringId: Int) {
        showToastResource(stringId)
    }

    override fun showCategory(categoryInfo: CategoryInfo) {
        // Added without a tag, so later tag lookups cannot find this screen.
        replaceFragment(R.id.container, OverviewFragment.newInstance(categoryInfo), true)
    }

    override fun showProgress() {
        // Skipped when the progress screen already exists, so repeated progress updates keep one
        // instance.
        if (supportFragmentManager.findFragmentByTag(unzipInProgressTag) == null) {
            replaceFragment(R.id.container, BackupDataFragment(), true, unzipInProgressTag)
        }
    }

    override fun showFinished() {
        if (supportFragmentManager.findFragmentByTag(unzipFinishedTag) == null) {
            replaceFragment(R.id.container, SaveReceivedContentFragment.newInstance(), true, unzipFinishedTag)
        }
    }

    override fun showTransfer() {
        // Unlike showProgress, this replaces unconditionally under the same tag.
        replaceFragment(R.id.container, BackupDataFragment(), true, unzipInProgressTag)
    }

    override fun showOverview() {
        replaceFragment(R.id.container, TransferOverviewFragment.newInstance(), true, overviewTag)
    }

    override fun showRestoreStarted() {
        addFragment(R.id.container, BackupSelectionFragment(), true, selectionTag)
    }

    override fun showRestoreDesktop() {
        addFragment(R.id.container, DesktopBackupDetailsFragment(), true, desktopBackupDetailsTag)
    }

    override fun showRestoreDone() {
        // The finish screen is stored under backupDataTag, and that tag's presence prevents
        // showing it twice.
        if (supportFragmentManager.findFragmentByTag(backupDataTag) == null) {
            replaceFragment(R.id.container, ReceiveFinishFragment.newInstance(), true, backupDataTag)
        }
    }

    override fun showDone() {
        // Leaves the restore flow by restarting BackupActivity.
        restartActivityOfClass(BackupActivity::class.java)
    }

    override fun showErrorMessage(errorMessage: String) {
        // Only the first error is shown. Later messages are ignored while the cancel screen
        // exists.
        if (supportFragmentManager.findFragmentByTag(unzipCancelledTag) == null) {
            val fragment = CancelFragment.newInstance(errorMessage)
            replaceFragment(R.id.container, fragment, true, unzipCancelledTag)
        }
    }

    override fun showFinishDialog() {
        restartToHelpApp()
    }
}
