package de.meldalio.simpleactivation.sdk.ui.connect

import android.net.wifi.p2p.WifiP2pDevice
import de.meldalio.simpleactivation.sdk.business.DataTransferCallbacks
import de.meldalio.simpleactivation.sdk.business.SessionCallbacks
import de.meldalio.simpleactivation.sdk.ui.BasePresenter
import de.meldalio.simpleactivation.sdk.ui.MvpView

/**
 * Pairs the presenter and view of the connection screen, where the user picks a Wi-Fi P2P peer.
 */
interface EstablishConnectionContract {


    /**
     * The fragment attaches itself as the view in onViewCreated, so the presenter only calls view
     * methods once a layout exists.
     */
    interface EstablishConnectionPresenter : BasePresenter<EstablishConnectionView> {
        /**
         * Receives the entry the user tapped in the list from showDeviceList, taken from the same
         * list that was shown.
         */
        fun onDeviceSelected(device: WifiP2pDevice)
    }

    /**
     * Implemented by EstablishConnectionFragment. Dialog methods take callbacks so the user's
     * choice is passed straight back to the data provider, not through the presenter.
     */
    interface EstablishConnectionView : MvpView {

        /**
         * Show the device list dialog
         * @param devices list of devices to show
         */
        fun showDeviceList(devices: List<WifiP2pDevice>)

        /**
         * Shows the dialog inviting the user to enable the location
         * @param callback to pass interaction from the ui component to the data provider
         */
        fun showLocationDialog(callback: DataTransferCallbacks)

        /**
         * Shows the dialog inviting the user to enable WifiP2pManager
         * @param dialogCallback to pass interaction from the ui component to the data provider
         */
        fun showWifiP2pDialog(dialogCallback: SessionCallbacks)

        /**
         * Shows a dialog message
         * @param messageId string resource message to show
         */
        fun showDialogMessage(messageId: Int)

        /**
         * Shows a toast message
         * @param messageId string resource message to show
         */
        fun showToast(messageId: Int)

        /**
         * Shows the wifi settings screen
         * @param requestCode request code for starting an activity for result
         */
        fun openWifiSettings(requestCode: Int)

        /**
         * Navigate to the next step of the flow
         */
        fun proceedToNextStep()

        /**
         * Dismiss the location dialog
         */
        fun dismissLocationDialog()

        /**
         * Shows location settings screen
         */
        fun openLocationSettings()

        /**
         * Starts the connection animation
         */
        fun startConnectionAnimation()

        /**
         * Stops the connection animation
         */
        fun stopConnectionAnimation()

        /**
         * Order that the host of the container closes its screen
         */
        fun finishHostActivity()
    }


}
