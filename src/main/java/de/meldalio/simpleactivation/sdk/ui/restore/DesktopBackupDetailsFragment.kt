/*
 * A restore screen for a desktop backup whose content is driven entirely by a RestorePresenter
 * from the application graph. The presenter is attached in onViewCreated, after inflation, so its
 * callbacks can look up views through requireView. initView, showFileInfo and hideFileInfo each
 * leave exactly one of three panels visible: progress, backup details, or no-backup. The restore
 * button forwards clicks to onContinueClicked and is enabled or disabled by the presenter. A
 * confirm dialog built from a presenter-supplied layout is given presenter::startUsbWatch and is
 * dismissed on disconnect or when the view is destroyed.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract.RestorePresenter
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract.RestoreView
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ConfirmDialog
import de.meldalio.simpleactivation.sdk.core.navigation.disableView as disable
import de.meldalio.simpleactivation.sdk.core.navigation.enableView as enable
import de.meldalio.simpleactivation.sdk.core.navigation.hideView as hide
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showView as show
import de.meldalio.simpleactivation.sdk.core.navigation.showActionBar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class DesktopBackupDetailsFragment : MvpFragment<RestoreView, RestorePresenter>(), RestoreView {

    /**
     * Holds the current confirm dialog, or null when none is showing.
     */
    private var dialog: AlertDialog? = null

    /**
     * The presenter comes from the application's object graph.
     */
    override fun createPresenter(): RestorePresenter = SdkApplication.graph.restorePresenter()

    override fun showLayout(layoutId: Int) {
        // The reference is kept so showDisconnected can dismiss the dialog. A second call dismisses
        // the earlier dialog before replacing the reference.
        dialog?.dismiss()
        // Needs the fragment to be attached, because context is unwrapped here.
        dialog = ConfirmDialog(context!!, layoutId, presenter::startUsbWatch)
        dialog?.show()
    }

    /**
     * Initial loading state: only the progress bar is visible.
     */
    override fun initView() {
        requireView().findViewById<View>(R.id.desktopBackupInfoScreen).hide()
        requireView().findViewById<View>(R.id.noDesktopBackupFoundScreen).hide()
        requireView().findViewById<ProgressBar>(R.id.progressBar).show()
    }

    /**
     * Shows the details panel and hides the other two panels.
     */
    override fun showFileInfo() {
        requireView().findViewById<View>(R.id.noDesktopBackupFoundScreen).hide()
        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
        requireView().findViewById<View>(R.id.desktopBackupInfoScreen).show()
    }

    /**
     * Shows the no-backup panel and hides the other two panels.
     */
    override fun hideFileInfo() {
        requireView().findViewById<View>(R.id.desktopBackupInfoScreen).hide()
        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
        requireView().findViewById<View>(R.id.noDesktopBackupFoundScreen).show()
    }

    /**
     * Only disables the restore button. The no-backup panel is shown separately by hideFileInfo.
     */
    override fun showNoBackupMessage() {
        requireView().findViewById<Button>(R.id.restoreDataButton).disable()
    }

    /**
     * Clearing the reference lets a later showLayout start without an old dialog.
     */
    override fun showDisconnected() {
        dialog?.dismiss()
        dialog = null
    }

    override fun showFileName(fileName: String) {
        requireView().findViewById<TextView>(R.id.backupFileNameText).text = fileName
    }

    override fun showFileDate(fileDate: String) {
        requireView().findViewById<TextView>(R.id.backupFileDateText).text = fileDate
    }

    override fun showFileTime(fileTime: String) {
        requireView().findViewById<TextView>(R.id.backupFileTimeText).text = fileTime
    }

    override fun showFileSize(fileSize: String) {
        requireView().findViewById<TextView>(R.id.backupFileSizeText).text = fileSize
    }

    override fun showRestoreButtons() {
        requireView().findViewById<Button>(R.id.restoreDataButton).enable()
    }

    /**
     * The host must be an AppCompatActivity, or these casts throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).setToolbarTitle(R.string.restore)
        (activity as AppCompatActivity).showActionBar()
        (activity as AppCompatActivity).showHomeAsUp()
        return inflater.inflate(R.layout.layout_desktop_backup_details, container, false)
    }

    override fun onDestroyView() {
        // Dismissed before super.onDestroyView so the dialog window does not outlive the
        // fragment's view.
        dialog?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached only after the view exists, so the presenter's first calls can already reach
        // the views.
        presenter.attachView(this)
        requireView().findViewById<Button>(R.id.restoreDataButton).setClickListenerSafe {
            presenter.onContinueClicked()
        }
    }
}
