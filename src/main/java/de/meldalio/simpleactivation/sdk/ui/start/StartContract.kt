package de.meldalio.simpleactivation.sdk.ui.start

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Defines start screen and it's presenter functionality
 */
class StartContract {

    /**
     * Functionality of presenter in a context of first screen
     */
    interface StartPresenter : Presenter<StartView> {

        /**
         * Called when the user clicks the connect button
         */
        fun onConnectClicked()
    }

    /**
     * Provides access to user interface in a context of first screen
     */
    interface StartView : MvpView {
        /**
         * Show title of the screen
         *
         * @param titleRes Title string resource id
         */
        fun showTitle(titleRes: Int)

        /**
         * Navigate to the setup flow
         */
        fun navigateToSetup()

        /**
         * Start the connection animation
         */
        fun startConnection()

        /**
         * Stop the connection animation
         */
        fun stopConnection()
    }
}
