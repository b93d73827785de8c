package de.meldalio.simpleactivation.sdk.ui.setup

import android.content.Context
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Common fragment class for all setup steps. Provides access to flow navigation callback
 */
abstract class BaseSetupFragment<V : MvpView, P : Presenter<in V>> : MvpFragment<V, P>() {

    /**
     * Flow navigation callback
     */

    lateinit var flowCallback: FlowView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FlowView. Any other host throws here, so flowCallback
        // is set before the later lifecycle callbacks can use it.
        if (context is FlowView) {
            flowCallback = context
        } else {
            throw IllegalStateException(
                "Must be attached to SetupCommunicationCallback"
            )
        }
    }
}
