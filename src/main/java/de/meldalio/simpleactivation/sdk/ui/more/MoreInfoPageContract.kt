/*
 * Pairs a tutorial page view, which can show a title from a string resource, with its presenter
 * type.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface MoreInfoPageContract {
    interface MoreInfoPageView : MvpView {
        fun showTitle(titleRes: Int)
    }

    interface MoreInfoPagePresenter : Presenter<MoreInfoPageView>
}
