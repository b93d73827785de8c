/*
 * Runs the connection step of the flow as the view half of an MVP pair. SdkApplication.graph
 * supplies the presenter, and the fragment attaches itself once its view exists. From then on the
 * presenter drives dialogs, toasts, settings screens and the connection animation through the view
 * methods. The device mode arrives as an enum ordinal in the arguments and is restored in
 * onCreate. When the presenter calls proceedToNextStep, the fragment uses that mode to pick the
 * host callback. The host is checked in onAttach.
 */
package de.meldalio.simpleactivation.sdk.ui.connect

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.DataTransferCallbacks
import de.meldalio.simpleactivation.sdk.business.SessionCallbacks
import de.meldalio.simpleactivation.sdk.business.WifiDirectController
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.view.DeviceConnectionView
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource

class EstablishConnectionFragment
    : MvpFragment<EstablishConnectionContract.EstablishConnectionView,
        EstablishConnectionContract.EstablishConnectionPresenter>(),
        EstablishConnectionContract.EstablishConnectionView {

    companion object {
        /**
         * Arguments key under which newInstance stores the DeviceMode ordinal.
         */
        val deviceModeKey = "ecf.deviceMode.key"

        fun newInstance(deviceMode: DeviceMode): Fragment {
            val fragment = EstablishConnectionFragment()
            val b = Bundle()

            // The mode is stored as its ordinal and onCreate indexes DeviceMode.values() with it,
            // so ordinal 0 maps back to the first declared constant.
            b.putInt(deviceModeKey, deviceMode.ordinal)
            fragment.arguments = b
            return fragment
        }
    }

    lateinit var deviceMode: DeviceMode

    // Set in onAttach from the host activity, which must implement EstablishConnectionCallback.
    lateinit var callback: EstablishConnectionCallback

    // These dialogs are kept so a new one can replace an old one, and so onStop or
    // dismissLocationDialog can close them.
    private var deviceListDialog: AlertDialog? = null
    private var locationDialog: AlertDialog? = null

    override fun createPresenter():
            EstablishConnectionContract.EstablishConnectionPresenter {
        return SdkApplication.graph.connectPresenter()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the callback fails right away, not later in
        // proceedToNextStep.
        if (context !is EstablishConnectionCallback) {
            throw IllegalStateException("Must be attached to EstablishConnectionCallback")
        }
        callback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This requires arguments; newInstance always sets them.
        deviceMode = DeviceMode.values()[arguments!!.getInt(deviceModeKey)]
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.establish_connection_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Only the device list is dismissed here, while the location dialog stays until the user or
    // the presenter closes it.
    override fun onStop() {
        super.onStop()
        if (deviceListDialog != null) {
            deviceListDialog!!.dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached after the layout is inflated, so presenter calls that look up
        // views, such as the animation methods, find them.
        presenter.attachView(this)
    }

    override fun showDeviceList(devices: List<WifiP2pDevice>) {
        // Any earlier list is dismissed first so only one is shown at a time. Rows are labelled by
        // deviceName, and the tapped index maps back into the same devices list. For example,
        // tapping the second row passes devices[1] to the presenter.
        deviceListDialog?.dismiss()
        deviceListDialog = AlertDialog.Builder(context!!).setTitle("Select device")
                .setItems(devices.map { it.deviceName }.toTypedArray(),
                        { _, index ->
                            presenter.onDeviceSelected(devices[index])
                        })
                .create()
        deviceListDialog?.show()
    }

    override fun showLocationDialog(callback: DataTransferCallbacks) {
        // OK forwards onStart and Cancel forwards onStop to the given DataTransferCallbacks; both
        // then dismiss the dialog.
        locationDialog?.dismiss()
        locationDialog =
                AlertDialog.Builder(this.context!!).setMessage(R.string.location_must_be_enabled)
                        .setPositiveButton(android.R.string.ok,
                                LocationPositiveListener(callback))
                        .setNegativeButton(android.R.string.cancel, LocationNegativeListener(callback))
                        .create()
        locationDialog?.show()
    }

    override fun showWifiP2pDialog(dialogCallback: SessionCallbacks) {
        // This dialog is not stored, so onStop and dismissLocationDialog cannot close it. OK calls
        // onReady and Cancel calls onClosed.
        AlertDialog.Builder(this.context!!)
                .setMessage(R.string.wifip2p_must_be_enabled)
                .setPositiveButton(android.R.string.ok, WifiP2pPositiveListener(dialogCallback))
                .setNegativeButton(android.R.string.cancel, WifiP2pNegativeListener(dialogCallback))
                .create()
                .show()
    }

    // The message is shown as the toolbar title, which requires the host to be an
    // AppCompatActivity.
    override fun showDialogMessage(messageId: Int) {
        (activity as AppCompatActivity).setToolbarTitle(messageId)
    }

    // Returns without a toast when the fragment is detached.
    override fun showToast(messageId: Int) {
        (activity ?: return).showToastResource(messageId)
    }

    override fun openWifiSettings(requestCode: Int) {
        // The settings result comes back under WifiDirectController.wifiSettingsRequestCode.
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS),
                WifiDirectController.wifiSettingsRequestCode)
    }

    override fun proceedToNextStep() {
        // RECEIVE leads to receiveData, and every other mode leads to sendData.
        if (deviceMode == DeviceMode.RECEIVE)
            callback.receiveData()
        else
            callback.sendData()
    }

    override fun dismissLocationDialog() {
        locationDialog?.dismiss()
    }

    override fun openLocationSettings() {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5552)
    }

    override fun startConnectionAnimation() {
        // The root view is null before onCreateView and after onDestroyView, and in that case
        // nothing is animated.
        val view = this.view?.findViewById(R.id.deviceConnectionView) as DeviceConnectionView?
        if (view != null) {
            view.startCenterRotation(context)
        }
    }

    override fun stopConnectionAnimation() {
        val view = this.view?.findViewById(R.id.deviceConnectionView) as DeviceConnectionView?
        if (view != null) {
            view.stopCenterRotation()
        }
    }

    // Does nothing once the fragment is detached from its activity.
    override fun finishHostActivity() {
        (activity ?: return).restartToHelpApp()
    }

    // Each listener forwards the button press to its callback first and then dismisses the dialog.
    private class LocationPositiveListener(private val callback: DataTransferCallbacks)
        : DialogInterface.OnClickListener {
        @Override
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            callback.onStart()
            dialogInterface.dismiss()
        }

    }

    private class LocationNegativeListener(private val callback: DataTransferCallbacks)
        : DialogInterface.OnClickListener {

        @Override
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            callback.onStop()
            dialogInterface.dismiss()
        }

    }

    private class WifiP2pPositiveListener(private val dialogCallback: SessionCallbacks)
        : DialogInterface.OnClickListener {
        @Override
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogCallback.onReady()
            dialogInterface.dismiss()
        }

    }

    private class WifiP2pNegativeListener(private val dialogCallback: SessionCallbacks)
        : DialogInterface.OnClickListener {

        @Override
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogCallback.onClosed()
            dialogInterface.dismiss()
        }

    }
}
