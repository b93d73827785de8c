/*
 * Pairs a dialog view that can dismiss itself with a presenter that handles the OK button click.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface SwipeDialogContract {
    interface SwipeDialogView : MvpView {
        fun dismissDialog()
    }

    interface SwipeDialogPresenter : Presenter<SwipeDialogView> {
        fun onOkClicked()
    }
}
