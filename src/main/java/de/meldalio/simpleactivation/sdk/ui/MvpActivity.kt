/*
 * Base activity that builds its presenter in onCreate and forwards create, start, stop, save-state
 * and destroy callbacks to it. It never calls attachView, so subclasses must attach the view
 * themselves.
 */
package de.meldalio.simpleactivation.sdk.ui

import android.os.Bundle

abstract class MvpActivity<V : MvpView, T : Presenter<in V>> : CoreActivity() {

    /**
     * Assigned only in onCreate, so reading it before then throws.
     */
    lateinit var presenter: T

    abstract fun createPresenter(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = createPresenter()
        presenter.create(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

}
