/*
 * Base for welcome-flow fragments that requires the host activity to be a WelcomeCallback and
 * stores it in callback for subclasses to navigate with.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import android.content.Context
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

abstract class BaseWelcomeFragment<V : MvpView, P : Presenter<in V>> : MvpFragment<V, P>() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws IllegalStateException in onAttach when the host is not a WelcomeCallback, so
        // callback is set before any view callbacks run.
        when(context) {
            is WelcomeCallback -> callback = context
            else -> throw IllegalStateException("Must be attached to WelcomeCallback")
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    lateinit var callback: WelcomeCallback
}
