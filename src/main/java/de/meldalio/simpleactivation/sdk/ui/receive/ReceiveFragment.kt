/*
 * Runs the receiving side's connecting screen as a thin view layer; its presenter comes from the
 * application graph. It calls back here to set the toolbar title, to start or stop the rotation of
 * the connection view, and to move on through the host activity. onAttach requires the host to
 * implement ReceiveNavigator. onViewCreated then hands the fragment to the presenter, so these
 * callbacks only arrive once the layout exists. cancel asks the user to confirm, and only a
 * confirmed dialog reaches presenter.cancelTransfer.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferCancelInteractionListener
import de.meldalio.simpleactivation.sdk.ui.transfer.view.DeviceConnectionView
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView as ReceiveNavigator

class ReceiveFragment :
    MvpFragment<ReceiveInfoContract.ReceiveInfoView, ReceiveInfoContract.ReceivePresenter>(),
    ReceiveInfoContract.ReceiveInfoView,
    TransferCancelInteractionListener {

    /**
     * Holds the confirmation dialog from cancel so onDestroyView can dismiss it; it stays null
     * until cancel has run.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Assigned in onAttach from the host context, so navigateNext throws
     * UninitializedPropertyAccessException if it runs before attachment.
     */
    lateinit var receiveNavigator : ReceiveNavigator

    override fun createPresenter(): ReceiveInfoContract.ReceivePresenter = SdkApplication.graph.receiveInfoPresenter()

    /**
     * Casts the host to AppCompatActivity, so any other host throws ClassCastException here.
     */
    override fun showTitle(title: Int) {
        (activity as AppCompatActivity).setToolbarTitle(title)
    }

    override fun cancel() {
        // context!! throws if cancel runs while the fragment is detached.
        alertDialog = AlertDialog.Builder(context!!).apply {
            setMessage(R.string.cancel_transfer_dialog_text)
            // Only the positive button cancels the transfer; the negative button merely closes the
            // dialog.
            setPositiveButton(android.R.string.ok) { _, _ ->
                presenter.cancelTransfer()
            }
            setNegativeButton(android.R.string.cancel, NoOpClickListener)
        }.show()
    }

    override fun navigateNext() {
        receiveNavigator.showTransfer()
    }

    override fun showConnecting() {
        // requireView throws IllegalStateException before onCreateView or after onDestroyView, so
        // showConnecting and hideConnecting may only be called while the view exists.
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).startCenterRotation(context)
    }

    override fun hideConnecting() {
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).stopCenterRotation()
    }

    /**
     * Stateless listener with an empty body, shared by every dialog built in cancel.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot navigate, instead of failing later in navigateNext.
        if (context is ReceiveNavigator) {
            receiveNavigator = context
        } else {
            throw IllegalStateException("Must be attached to ReceiveNavigator")
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.receive_content_connected_layout,
        container,
        false
    )

    override fun onDestroyView() {
        // Closes a dialog still shown from cancel so it does not stay open after the fragment's
        // view is gone.
        alertDialog?.dismiss()
        alertDialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached only after the view is created, so its callbacks can find
        // deviceConnectionView.
        presenter.attachView(this)
    }

}
