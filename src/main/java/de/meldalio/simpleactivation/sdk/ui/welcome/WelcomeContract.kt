/*
 * Pairs the app info view and presenter; taps go to the presenter, which answers through the
 * view's click methods and showToolbarBack.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface WelcomeContract {

    interface AppInfoView : MvpView {
        fun showToolbarBack(titleResId: Int)
        fun onNextClicked()
        fun onMoreInfoClicked()
    }

    interface AppInfoPresenter : Presenter<AppInfoView> {
        fun onMoreInfoClicked()
        fun onNextClicked()
    }
}
