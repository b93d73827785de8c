/*
 * Dialog base class that builds and creates its presenter in onCreate, then forwards start, stop,
 * save-state and destroy to it in step with the fragment. onCreateDialog also dims the screen
 * behind the dialog.
 */
package de.meldalio.simpleactivation.sdk.ui

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

abstract class MvpDialogFragment<V : MvpView, T : Presenter<in V>> : DialogFragment() {

    lateinit var presenter: T

    abstract fun createPresenter(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        presenter.create(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Forces a dim behind the dialog, and 0.8 on the 0 to 1 dim scale darkens the background
        // strongly. The !! throws if the dialog has no window.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window!!.setDimAmount(0.8f)
        return dialog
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
