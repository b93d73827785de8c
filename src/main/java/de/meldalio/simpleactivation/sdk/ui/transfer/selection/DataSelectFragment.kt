/*
 * Implements the data selection view as a fragment that lists categories, shows size and time
 * estimates, and forwards every user action to the presenter. The host activity is checked in
 * onAttach and must implement TransferView. onCreateView inflates the layout. onViewCreated
 * attaches the presenter, builds the adapter and then calls presenter.onCreate. onActivityCreated
 * sets up the toolbar and the select-all checkbox. The presenter pushes state back through the
 * overridden view methods, and raw values arrive in MB and seconds before being converted for
 * display. Teardown is reported to the presenter through onFragmentViewDestroyed and
 * onFragmentDestroyed.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.backup.BackupCancelInteractionListener
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferCancelInteractionListener
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferView
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract.DataSelectPresenter
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract.DataSelectView
import kotlinx.android.synthetic.main.data_select_fragment.*

class DataSelectFragment :
    MvpFragment<DataSelectView, DataSelectPresenter>(), BackupCancelInteractionListener, CategorySelectionListener,
    DataSelectView, TransferCancelInteractionListener {

    // Assigned in onViewCreated, so showSelection and setAllSelected throw an
    // UninitializedPropertyAccessException if the presenter calls them earlier.
    lateinit var adapter: CategoryAdapter
    // Holds the most recent cancel dialog from cancel or onCancelRequested so that onDestroyView
    // can dismiss it along with the view.
    private var cancelDialog: AlertDialog? = null
    // Set from the host context in onAttach. It is used to open a category and to move on after
    // sending.
    lateinit var sendNavigator: TransferView

    override fun createPresenter(): DataSelectPresenter {
        return SdkApplication.graph.dataSelectPresenter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before presenter.onCreate below, so view calls the presenter makes
        // from onCreate have a target.
        presenter.attachView(this)
        // The adapter starts with an empty list, and showSelection later swaps in the presenter's
        // list. activity!! throws if the fragment is not attached.
        adapter = CategoryAdapter(activity!!, ArrayList(), this)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        sendData.setClickListenerSafe(View.OnClickListener {
            presenter.startProcess()
        })
        // The presenter loads and shows the categories once the list and its adapter exist.
        presenter.onCreate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The toolbar belongs to the activity layout. Its own select-all check is hidden because
        // this screen uses selectAllCheckbox from the fragment layout instead.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<View>(R.id.toolbarTitle).showView()
        toolbar.findViewById<View>(R.id.selectAllCheck).hideView()

        (activity as AppCompatActivity).showHomeAsUp()

        // Each user toggle maps to selectAll or deselectAll on the presenter. checkSelectAll and
        // uncheckSelectAll reinstall this same listener.
        selectAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllToggled(
            isChecked
        ) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as AppCompatActivity).setToolbarTitle(R.string.send_content_title)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.data_select_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any host that does not implement TransferView fails immediately with an
        // IllegalStateException, rather than later at the first navigation call.
        if (context is TransferView)
            this.sendNavigator = context
        else throw IllegalStateException("Must be attached to SendNavigator")
    }

    override fun onDestroyView() {
        // The presenter is told first, then an open cancel dialog is dismissed, and only then is
        // the view torn down by super.
        presenter.onFragmentViewDestroyed()
        cancelDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.onFragmentDestroyed()
        super.onDestroy()
    }

    override fun setEstimatedSize(estimatedSize: Long) {
        // this. selects the synthetic view, because the parameter has the same name. For example,
        // 3072 is shown as 3 with GB.
        this.estimatedSize.text = toDisplaySize(estimatedSize).toString()
        estimatedSizeUnit.text = getSizeUnit(estimatedSize)
    }

    override fun setOperationMode(operationMode: OperationMode) {
        // Only TRANSFER shows the available-space rows and the send label. Every other mode hides
        // those rows and labels the button as backup.
        if (operationMode == OperationMode.TRANSFER) {
            estimatedAvailableSpaceLayout.showView()
            estimatedAvailableSpaceLine.showView()
            estimatedAvailableSpaceLabelLayout.showView()
            estimatedAvailableSpaceLabelLine.showView()
            sendData.setText(R.string.send)
        } else {
            estimatedAvailableSpaceLayout.hideView()
            estimatedAvailableSpaceLine.hideView()
            estimatedAvailableSpaceLabelLayout.hideView()
            estimatedAvailableSpaceLabelLine.hideView()
            sendData.setText(R.string.backup)
        }
    }

    override fun onCategoryClick(categoryInfo: CategoryInfo) {
        // A category with no items shows a toast instead of opening, so the navigator never
        // receives an empty category.
        if (categoryInfo.itemsInfoSelection.isEmpty())
            showMessage(R.string.empty_category_text)
        else
            sendNavigator.showCategory(categoryInfo)
    }

    override fun onCategoryChecked(category: CategoryInfo, checked: Boolean) {
        if (checked) {
            presenter.selectCategory(category)
        } else {
            presenter.deselectCategory(category)
        }
    }

    override fun showSelection(selection: MutableList<CategoryInfo>) {
        // The adapter's list reference is replaced rather than copied, and the whole list is
        // redrawn.
        adapter.categories = selection
        adapter.notifyDataSetChanged()
    }

    fun onSelectAllToggled(checked: Boolean) {
        if (checked) presenter.selectAll()
        else presenter.deselectAll()
    }

    fun showMessage(messageRes: Int) {
        // context is null once the fragment is detached, and in that case the toast is silently
        // skipped.
        if (context != null) {
            context!!.showToastResource(messageRes)
        }
    }

    override fun enableSendButton() {
        sendData.isEnabled = true
    }

    override fun disableSendButton() {
        sendData.isEnabled = false
    }

    override fun showStartProcessDialog(messageRes: Int) {
        // Confirming the dialog calls presenter.startProcess through the method reference.
        ConfirmDialog(context!!, messageRes, presenter::startProcess).show()
    }

    override fun navigateAfterSend() {
        sendNavigator.showSendSelection()
    }

    override fun setEstimatedTime(estimatedTime: Int) {
        this.estimatedTime.text = toMinutes(estimatedTime).toString()
        estimatedTimeUnit.text = getTimeUnitText(estimatedTime)
    }

    override fun setAvailableSpace(availableSpace: Long) {
        estimatedAvailableSpace.text = toDisplaySize(availableSpace).toString()
        estimatedAvailableSpaceUnit.text = getSizeUnit(availableSpace)
    }

    override fun setAllSelected(allSelected: Boolean) {
        adapter.loading = allSelected
    }

    override fun showErrorDialog(errorMessage: Int) {
        AlertDialog.Builder(context!!)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, OkDismissListener)
                .create().show()
    }

    override fun showProcessConfirmDialog() {
        // Only pressing OK continues, by calling presenter.onStartConfirmed.
        NotEnoughBackupSpaceDialog(context!!, object : NotEnoughBackupSpaceDialog.OkCallback {
            override fun onOkClicked() {
                presenter.onStartConfirmed()
            }
        }).show()
    }

    override fun cancel() {
        // OK dismisses the dialog and cancels the transfer through the presenter, while the
        // negative button only dismisses it.
        cancelDialog = AlertDialog.Builder(context!!)
            .setMessage(R.string.cancel_transfer_dialog_text)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                di.dismiss()
                presenter.cancelTransfer()
            }
            .setNegativeButton(android.R.string.cancel, TransferCancelListener)
            .show()
    }

    override fun onCancelRequested() {
        // This follows the same pattern as cancel, but OK calls presenter.cancelBackup and the
        // message is about backup creation.
        cancelDialog = AlertDialog.Builder(context!!)
            .setMessage(R.string.cancel_backup_creation_dialog_text)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                di.dismiss()
                presenter.cancelBackup()
            }
            .setNegativeButton(android.R.string.cancel, BackupCancelListener)
            .show()
    }

    override fun checkSelectAll() {
        // The listener is removed while the box is checked in code, so the presenter's own update
        // does not loop back into selectAll. The listener is restored afterwards.
        selectAllCheckbox.setOnCheckedChangeListener(null)
        selectAllCheckbox.isChecked = true
        selectAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllToggled(isChecked) }
    }

    override fun uncheckSelectAll() {
        // Detaching the listener here likewise keeps the programmatic uncheck from calling
        // presenter.deselectAll.
        selectAllCheckbox.setOnCheckedChangeListener(null)
        selectAllCheckbox.isChecked = false
        selectAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllToggled(isChecked) }
    }

    // Sizes are given in MB; from 1024 on they are shown in GB
    fun getSizeUnit(size: Long): String {
        return if (size < 1024) "MB" else "GB"
    }

    // Integer division truncates. 1023 gives 1023 (MB), 1500 gives 1 (GB), and 2048 gives 2 (GB).
    fun toDisplaySize(size: Long): Long {
        return if (size < 1024) size else size / 1024
    }

    // Times are given in seconds; from 60 on they are shown in minutes
    fun toMinutes(estimatedTime: Int): Int {
        return if (estimatedTime < 60) estimatedTime else estimatedTime / 60
    }

    // The unit text follows toMinutes. A value of 0 uses the minute plural with quantity 0, 1 to
    // 59 use the second plural with that count, and from 60 on the minute plural gets the
    // truncated minutes, so 125 gives the form for 2 minutes.
    fun getTimeUnitText(estimatedTime: Int): CharSequence {
        return if (estimatedTime == 0) {
            resources.getQuantityText(R.plurals.minute, 0)
        } else if (1 <= estimatedTime && 59 >= estimatedTime) {
            resources.getQuantityText(R.plurals.second, estimatedTime)
        } else {
            resources.getQuantityText(R.plurals.minute, estimatedTime / 60)
        }
    }

    // A stateless singleton shared by every error dialog; it only dismisses the dialog.
    private object OkDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }

    }

    // The negative button of the backup cancel dialog only closes the dialog and leaves the backup
    // running.
    private object BackupCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }

    // The negative button of the transfer cancel dialog only closes the dialog and leaves the
    // transfer running.
    private object TransferCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }
}
