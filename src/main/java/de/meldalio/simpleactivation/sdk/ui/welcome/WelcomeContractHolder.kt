/*
 * Pairs the welcome activity with its presenter; checkDeviceMode decides which of the view's three
 * navigation methods runs.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

class WelcomeContractHolder {

    interface WelcomeView : MvpView {
        fun showAppInfo()
        fun openReceive()
        fun openSend()
    }

    interface WelcomePresenter : Presenter<WelcomeView> {
        fun checkDeviceMode()
    }
}
