/*
 * Pairs the finish presenter, which handles the close click, with its view, which sets a title and
 * closes the app.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface FinishContract {

    interface FinishPresenter : Presenter<FinishView> {
        fun onCloseClicked()
    }

    interface FinishView : MvpView {

        fun showTitle(titleRes: Int)

        fun closeApp()

    }

}
