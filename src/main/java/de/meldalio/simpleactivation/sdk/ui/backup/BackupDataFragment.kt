/*
 * Shows a running backup or restore as a status bar with percent progress, a category list and a
 * cancel button. The presenter is attached once the view exists and then pushes progress snapshots
 * or category lists here. Both replace the adapter contents wholesale. Cancelling through the
 * interaction listener first asks for confirmation in a dialog whose message depends on the backup
 * mode, and only its OK button forwards the cancel to the presenter. The dialog reference is kept
 * so that destroy can dismiss it when the presenter stops.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showActionBar
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract.BackupPresenter
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract.BackupView
import de.meldalio.simpleactivation.sdk.ui.backup.view.BackupStatusView

class BackupDataFragment : MvpFragment<BackupView, BackupPresenter>(), BackupCancelInteractionListener, BackupView {

    /**
     * Created in onViewCreated; calling showInfo or showCategories before that throws an
     * uninitialised-property error.
     */
    private lateinit var adapter: BackupCategoriesAdapter
    private var dialog: AlertDialog? = null

    override fun showInfo(infoData: InfoData) {
        view!!.findViewById<BackupStatusView>(R.id.backupStatusView)
                .setBackupProgress(infoData.selectedProgressPercent())
        // Clearing before addAll makes each progress event replace the category rows rather than
        // append to them.
        adapter.clear()
        adapter.addAll(infoData.categoriesInfo)
    }

    override fun showCategories(categoryInfoList: List<CategoryInfo>) {
        adapter.clear()
        adapter.addAll(categoryInfoList)
    }

    override fun onCancelRequested() {
        val ctx = context!!
        dialog = AlertDialog.Builder(ctx)
                .setMessage(presenter.getCancelMessageId())
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    presenter.onCancelClicked()
                    di.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .show()
    }

    override fun createPresenter(): BackupPresenter = SdkApplication.graph.backupDataPresenter()

    override fun setTitle(title: Int) {
        (activity as AppCompatActivity).setToolbarTitle(title)
    }

    override fun destroy() {
        dialog?.dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).showActionBar()
        return inflater.inflate(R.layout.backup_data_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shown presenter's attachView only sets the toolbar title, so it does not touch the
        // adapter, which is built on the next line.
        presenter.attachView(this)
        adapter = BackupCategoriesAdapter(activity!!, ArrayList())
        view.findViewById<ListView>(R.id.categoriesList).adapter = adapter
        // This button goes straight to the presenter, without the confirmation dialog that
        // onCancelRequested shows.
        view.findViewById<Button>(R.id.cancelButton).setClickListenerSafe {
            presenter.onCancelClicked()
        }
    }

}
