/*
 * Hosts the backup selection screen: it renders a list of backups and passes the user's picks and
 * start-button presses to a presenter taken from the application graph. The presenter is attached
 * in onViewCreated, after the RecyclerView and adapter exist, and from then on it decides which of
 * the progress indicator, empty text or list layout is visible. The adapter reports selections
 * through the callback interface, and the fragment forwards them unchanged. The hosting activity
 * must implement ReceiveNavigator, or attaching fails.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showActionBar
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.backup.view.BackupItemDecoration
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView as ReceiveNavigator
import kotlinx.android.synthetic.main.select_backup_fragment.*

class BackupSelectionFragment : MvpFragment<BackupSelectionContract.BackupSelectionView, BackupSelectionContract.BackupSelectionPresenter>(), BackupSelectionCallback, BackupSelectionContract.BackupSelectionView {

    override fun createPresenter(): BackupSelectionContract.BackupSelectionPresenter {
        return SdkApplication.graph.backupSelectionPresenter()
    }

    // Set from the host activity in onAttach.
    private var navigator: ReceiveNavigator? = null
    lateinit var adapter: BackupListAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ReceiveNavigator) {
            this.navigator = context
        } else {
            // Fails at once so the screen cannot run inside an activity that does not implement
            // ReceiveNavigator.
            throw IllegalStateException("Must be attached to ReceiveNavigator")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).showActionBar()
        return inflater.inflate(R.layout.select_backup_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // showBackups uses adapter, so the presenter must not push backups before this method has
        // finished.
        presenter.attachView(this)

        // Starts empty; showBackups later replaces its contents.
        adapter = BackupListAdapter(context, ArrayList<BackupInfo>(), this)

        backupFileList.layoutManager = LinearLayoutManager(context)
        backupFileList.addItemDecoration(BackupItemDecoration(context!!))

        backupFileList.adapter = adapter

        startRestorationButton.setClickListenerSafe {
            presenter.startRestoration()
        }
    }

    /* Callbacks from Backup Selection Adapter */

    override fun onBackupSelected(backupUri: Uri) {
        presenter.onBackupUriSelected(backupUri)
    }

    /* Behaviour for the contract */

    override fun showBackups(backupList: List<BackupInfo>) {
        // Each show method sets all three areas, so exactly one of progress, empty text or list is
        // visible at a time.
        progressIndicator.hideView()
        noContentTextView.hideView()
        backupListLayout.showView()

        // The full refresh redraws every row after the data is swapped.
        adapter.setBackups(backupList)
        adapter.notifyDataSetChanged()
    }

    // Despite the name, the id is shown as the toolbar title; the presenter calls this on attach
    // to set the screen title.
    override fun showErrorMessage(messageId: Int) {
        (activity as AppCompatActivity).setToolbarTitle(messageId)
    }

    override fun showLoading() {
        progressIndicator.showView()
        noContentTextView.hideView()
        backupListLayout.hideView()
    }

    override fun showEmptyState() {
        progressIndicator.hideView()
        noContentTextView.showView()
        backupListLayout.hideView()
    }

    override fun showToast(messageId: Int) {
        // activity is null once the fragment is detached, and then no toast appears.
        activity?.showToastResource(messageId)
    }

    override fun enableStartButton() {
        startRestorationButton.isEnabled = true
    }

    override fun disableStartButton() {
        startRestorationButton.isEnabled = false
    }

    // Called by the adapter when the selection is cleared, so the presenter forgets the URI and
    // disables the start button.
    override fun onSelectionCleared() {
        presenter.clearSelection()
    }
}
