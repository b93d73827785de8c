package de.meldalio.simpleactivation.sdk.ui.setup

import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Defines functionality of switch old device to new one
 */
interface SwitchOldDeviceContract {

    /**
     * Functionality of presenter in a context of switch device mode
     */
    interface SwitchOldDevicePresenter : Presenter<SwitchOldDeviceView> {

        /**
         * Called when user wants to go to next screen
         */
        fun onNextClicked()
    }

    /**
     * Provides access to user interface in a switch device mode screen
     */
    interface SwitchOldDeviceView : MvpView {
        /**
         * Show title of the screen
         *
         * @param titleRes Title string resource id
         */
        fun showTitle(titleRes: Int)

        /**
         * Show another screen for old device mode
         *
         * @param deviceMode Selected target device mode
         */
        fun showDeviceMode(deviceMode: DeviceMode)
    }
}
