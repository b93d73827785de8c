/*
 * Pairs the cancel screen's presenter, which reacts to the cancel button, with the view operations
 * it drives: title, message, progress indicator and closing.
 */
package de.meldalio.simpleactivation.sdk.ui.cancel

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface CancelContract {

    interface CancelPresenter : Presenter<CancelView> {

        fun onCancelClicked()

    }

    interface CancelView : MvpView {

        fun setTitle(resId: Int)

        fun setMessage(resId: Int)

        fun showProgress()

        fun hideProgress()

        fun closeActivity()

    }

}
