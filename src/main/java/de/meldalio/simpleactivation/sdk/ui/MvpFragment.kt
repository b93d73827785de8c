/*
 * Fragment base class that builds its presenter in onCreate and mirrors each lifecycle step onto
 * it: start and stop, resume and pause, state saving and destroy. Unlike the activity and dialog
 * bases, it also forwards resume and pause, and attaching the view stays with the subclass.
 */
package de.meldalio.simpleactivation.sdk.ui

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class MvpFragment<V : MvpView, T : Presenter<in V>> : Fragment() {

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

    /**
     * Only delegates, so the presenter hears nothing when the view goes away and is told only in
     * onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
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

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

}
