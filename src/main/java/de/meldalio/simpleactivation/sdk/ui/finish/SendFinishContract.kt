package de.meldalio.simpleactivation.sdk.ui.finish

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * This is an MVP view contract interface of the send finish view.
 */
interface SendFinishContract {

    interface SendView : MvpView {

        /**
         * messageRes is a string resource id used as the title.
         */
        fun showMessageRes(messageRes: Int)

	    /**
	     * Leaves the send flow.
	     */
	    fun finishActivity()
    }

    interface SendPresenter : Presenter<SendView> {

	    fun closeApp()
    }
}
