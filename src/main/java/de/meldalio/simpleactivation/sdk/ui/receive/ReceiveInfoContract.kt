package de.meldalio.simpleactivation.sdk.ui.receive

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Contract for the screen shown before a transfer starts. navigateNext is called when the transfer
 * begins.
 */
interface ReceiveInfoContract {
    interface ReceiveInfoView : MvpView {
        fun showTitle(title: Int)
        fun navigateNext()
        fun showConnecting()
        fun hideConnecting()
    }

    interface ReceivePresenter : Presenter<ReceiveInfoView> {
        fun cancelTransfer()
    }

}
