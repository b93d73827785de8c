/*
 * Drives the start screen: attaching sets the title, a connect click sends the view to setup, and
 * resume and pause start and stop the connection animation on the attached view.
 */
package de.meldalio.simpleactivation.sdk.ui.start

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.ui.start.StartContract.StartPresenter
import de.meldalio.simpleactivation.sdk.ui.start.StartContract.StartView

/**
 * First screen presenter implementation
 */
class StartPresenterImpl : StartPresenter {

    lateinit var view: StartView

    override fun attachView(view: StartView) {
        this.view = view
        this.view.showTitle(R.string.start_title)
    }

    override fun onConnectClicked() {
        view.navigateToSetup()
    }


    /**
     * Requires attachView to have run first; otherwise view is still unset and accessing it
     * throws.
     */
    override fun resume() {
        super.resume()
        view.startConnection()
    }

    override fun pause() {
        super.pause()
        view.stopConnection()
    }
}
