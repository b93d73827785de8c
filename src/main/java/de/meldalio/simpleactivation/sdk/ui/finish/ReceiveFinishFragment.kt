/*
 * Shows the finish screen and carries out the presenter's instructions by switching between an
 * overview of received items and a completion image. The host activity must implement ReceiveView
 * and is captured in onAttach, which runs before onViewCreated attaches the presenter, so
 * navigateNext can always reach it. Dialog buttons and activity results flow back to the presenter
 * through FinishCallbacks and handleActivityResult.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView
import kotlinx.android.synthetic.main.receive_finish_fragment.*

class ReceiveFinishFragment : MvpFragment<ReceiveFinishContract.FinishView, ReceiveFinishContract.FinishPresenter>(), ReceiveFinishContract.FinishView {

    override fun createPresenter(): ReceiveFinishContract.FinishPresenter {
        // The presenter comes from the app-wide object graph rather than being built here.
        return SdkApplication.graph.receiveFinishPresenter()
    }

    // Assigned in onAttach; reading it earlier throws because it is lateinit.
    lateinit var receiveNavigator: ReceiveView

    // context!! throws if the fragment is detached. With 5 selected items of which 3 are restored,
    // the format string receives 5 and then 3.
    override fun showInstallDialog(categoryInfo: CategoryInfo, dialogCallback: FinishCallbacks) {
        // Message shows the number of selected items and how many of them were restored
        AlertDialog.Builder(context!!)
                .setMessage(String.format(context!!.getString(R.string.receive_finish_install_dialog_text), categoryInfo.itemsInfoSelection.size, categoryInfo.itemsInfoSelection.count { it.isRestored }))
                .setPositiveButton(android.R.string.ok, ConfirmClickListener(dialogCallback))
                .setNegativeButton(R.string.receive_finish_install_dialog_cancel, CancelClickListener(dialogCallback))
                .create().show()
    }

    // The overview appears if either category exists with itemsCount above 0; otherwise the
    // completion image is shown. For example, no contacts category and an images count of 0 shows
    // the image.
    override fun showOverview(infoData: InfoData) {
        val contactsCategory = infoData.getCategory(Category.CONTACTS)
        val imagesCategory = infoData.getCategory(Category.IMAGES)

        if ((contactsCategory != null && contactsCategory.itemsCount > 0) || (imagesCategory != null && imagesCategory.itemsCount > 0)) {
            overviewLayout.showView()
            transferCompleteImage.hideView()

            // A section is shown only if the presenter returns rows for it, so a category with a
            // positive count but no rows still hides its section.
            val contactItems = contactsCategory?.let { presenter.getContactItems(it) }
            if (contactItems?.isNotEmpty() == true) {
                contactsLayout.showView()
                overviewLayout.setContacts(contactItems)
            } else {
                contactsLayout.hideView()
            }

            val imageItems = imagesCategory?.let { presenter.getImageItems(it) }
            if (imageItems?.isNotEmpty() == true) {
                imagesLayout.showView()
                overviewLayout.setImages(imageItems)
            } else {
                imagesLayout.hideView()
            }
        } else {
            overviewLayout.hideView()
            transferCompleteImage.showView()
        }
    }

    // The message becomes the toolbar title, and the host must be an AppCompatActivity or the cast
    // fails.
    override fun showMessage(@StringRes messageRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(messageRes)
    }

    // Restore and receive variants differ only in the strings put into the two text views.
    override fun showRestoreTexts() {
        title.setText(R.string.restore_finish_content_1)
        subTitle.setText(R.string.restore_finish_content_2)
    }

    override fun showReceiveTexts() {
        title.setText(R.string.receive_finish_content_1)
        subTitle.setText(R.string.receive_finish_content_2)
    }

    override fun navigateNext() {
        // Moving on is delegated to the host activity.
        receiveNavigator.showOverview()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The super call runs first, then only the codes go to the presenter; data is dropped.
        presenter.handleActivityResult(requestCode, resultCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejecting any other host here means every later use of receiveNavigator has a value.
        if (context is ReceiveView) {
            receiveNavigator = context
        } else {
            throw IllegalStateException("Must be attached to ReceiveNavigator")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.receive_finish_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached once the views exist, so the presenter's calls can update the inflated layout.
        presenter.attachView(this)
        overviewButton.setClickListenerSafe(View.OnClickListener {
            // The fragment itself is passed so results come back through onActivityResult.
            presenter.openOverview(this)
        })
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no saved state to be rebuilt.
         */
        fun newInstance(): Fragment {
            return ReceiveFinishFragment()
        }
    }

    private class CancelClickListener internal constructor(private val callback: FinishCallbacks) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // The callback is told first and the dialog is closed afterwards; the confirm listener
            // follows the same order.
            callback.onCancelled()
            dialog.dismiss()
        }
    }

    private class ConfirmClickListener internal constructor(private val callback: FinishCallbacks) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback.onFinished()
            dialog.dismiss()
        }
    }
}
