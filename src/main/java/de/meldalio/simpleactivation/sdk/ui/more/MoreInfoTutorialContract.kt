/*
 * Defines the tutorial screen's view, which can show a swipe dialog, and its BasePresenter-based
 * presenter.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.ui.BasePresenter
import de.meldalio.simpleactivation.sdk.ui.MvpView

interface MoreInfoTutorialContract {
    interface MoreInfoTutorialView : MvpView {
        fun showSwipeDialog()
    }

    interface MoreInfoTutorialPresenter : BasePresenter<MoreInfoTutorialView>
}
