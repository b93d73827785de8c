/*
 * Shows a running data transfer for either the sending or the receiving side, chosen by the mode
 * passed in the arguments. Once the layout exists, the fragment attaches itself to its presenter.
 * The presenter then drives it through updateTransferInfo, showCategories and dismissDialog, which
 * refresh the status view's progress and the category list adapter. The cancel button goes
 * straight to the presenter's cancelTransfer, while cancel() first opens a confirmation dialog
 * whose OK button does the same.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showActionBar
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.view.TransferStatusView
import kotlinx.android.synthetic.main.transfer_data_fragment.*

class TransferFragment : MvpFragment<TransferContract.TransferView, TransferContract.TransferPresenter>(),
        TransferContract.TransferView, TransferCancelInteractionListener {

    // Set in onCreate from the arguments; because it is lateinit, reading it earlier throws.
    lateinit var transferType: DeviceMode

    lateinit var adapter: TransferCategoriesAdapter

    // Kept so that dismissDialog and onDestroyView can close the confirmation dialog; it stays
    // null until cancel() has run once.
    private var cancelDialog: AlertDialog? = null

    override fun createPresenter(): TransferContract.TransferPresenter = SdkApplication.graph.transferPresenter()

    companion object {
        private var transferTypeKey = "tdf.transferType.key"
        fun getTransferTypeKey() = transferTypeKey

        // The mode is stored as its enum ordinal, so onCreate rebuilds the same constant only
        // while DeviceMode keeps the same constant order.
        fun newInstance(transferType: DeviceMode): Fragment {
            val f = TransferFragment()
            val args = Bundle()
            args.putInt(getTransferTypeKey(), transferType.ordinal)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the arguments set by newInstance; without them the !! throws.
        transferType = DeviceMode.values()[arguments!!.getInt(TransferFragment.getTransferTypeKey())]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).showActionBar()
        return inflater.inflate(R.layout.transfer_data_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // attachView also loads the transfer info from settings, which the presenter's start reads
        // later.
        presenter.attachView(this)
        adapter = TransferCategoriesAdapter(activity!!, mutableListOf())

        categoriesList.adapter = adapter

        cancelButton.setClickListenerSafe(View.OnClickListener { presenter.cancelTransfer() })

        // Any mode other than SEND, NONE included, takes the receive branch, which requires the
        // host to be a ReceiveDataActivity or the cast throws.
        if (transferType == DeviceMode.SEND) {
            showTitle(R.string.send_content_text)
            transferDataStatusView.setVisibilityForSendTypeView(View.VISIBLE)
            transferDataStatusView.setVisibilityForReceiveTypeView(View.GONE)
        } else {
            showTitle(R.string.receive_content_text)
            transferDataStatusView.setVisibilityForReceiveTypeView(View.VISIBLE)
            transferDataStatusView.setVisibilityForSendTypeView(View.GONE)
            (activity as ReceiveDataActivity).hideTopBar()
        }
    }

    fun showTitle(titleRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleRes)
    }

    // Picks the progress bar that matches this fragment's mode, then replaces the adapter contents
    // with this update's categories instead of appending to them.
    override fun updateTransferInfo(infoData: InfoData) {
        if (transferType == DeviceMode.SEND) {
            transferDataStatusView.setSendProgress(infoData.selectedProgressPercent())
        } else {
            transferDataStatusView.setReceiveProgress(infoData.selectedProgressPercent())
        }

        adapter.clear()
        adapter.addAll(infoData.categoriesInfo)
    }

    override fun showCategories(categoryInfoList: List<CategoryInfo>) {
        adapter.clear()
        adapter.addAll(categoryInfoList)
    }

    // Only asks for confirmation: the transfer is cancelled when the user presses OK, and the
    // negative button just closes the dialog.
    override fun cancel() {
        cancelDialog = AlertDialog.Builder(context!!)
                .setMessage(R.string.cancel_transfer_dialog_text)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int -> presenter.cancelTransfer() }
                .setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int -> }
                .show()
    }

    override fun dismissDialog() {
        cancelDialog?.dismiss()
    }

    // Closes any open confirmation dialog before the view is torn down, so it does not stay on
    // screen without its fragment view.
    override fun onDestroyView() {
        cancelDialog?.dismiss()
        super.onDestroyView()
    }
}
