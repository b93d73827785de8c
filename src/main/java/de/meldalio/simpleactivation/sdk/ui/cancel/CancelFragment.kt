/*
 * Shows the screen reached after a backup or transfer was cancelled. newInstance stores an
 * optional error message in the arguments and onCreate reads it back. onViewCreated then attaches
 * this fragment to the presenter, which at once sets title and message through the view methods. A
 * message passed in the arguments replaces the presenter's text, and the button leads through the
 * presenter to restartToHelpApp on the host activity.
 */
package de.meldalio.simpleactivation.sdk.ui.cancel

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle

class CancelFragment : MvpFragment<CancelContract.CancelView, CancelContract.CancelPresenter>(), CancelContract.CancelView {

    companion object {

        /**
         * A null message is stored as it is, so setMessage falls back to the presenter's string
         * resource.
         */
        fun newInstance(errorMessage: String?): Fragment {
            val fragment = CancelFragment()

            val arguments = Bundle()
            arguments.putString("cf.error_message.key", errorMessage)
            fragment.arguments = arguments

            return fragment
        }
    }

    private var progressDialog: ProgressDialog? = null
    private var errorMessage: String? = null

    override fun createPresenter(): CancelContract.CancelPresenter {
        return getCancelPresenter()
    }

    fun getCancelPresenter(): CancelContract.CancelPresenter {
        return SdkApplication.sdkGraph.cancelPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This has to run before onViewCreated, because attachView calls setMessage, which reads
        // errorMessage.
        super.onCreate(savedInstanceState)

        // check if we have been created with an error message from outside
        if (arguments != null) {
            if (arguments!!.containsKey("cf.error_message.key")) {
                errorMessage = arguments?.getString("cf.error_message.key")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cancel_fragment, container, false)
    }

    override fun onDestroyView() {
        // Dismisses any open progress dialog before the view is torn down, so it does not stay on
        // screen after the fragment's view is gone.
        hideProgress()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter calls setTitle and setMessage inside attachView, so this must come after
        // onCreateView, once requireView() has a view to return.
        presenter.attachView(this)

        // setup cancel app button
        val cancelAppButton = requireView().findViewById<Button>(R.id.closeAppButton)
        cancelAppButton.setClickListenerSafe(View.OnClickListener { presenter.onCancelClicked() })
    }

    /**
     * Throws if the host activity is missing or is not an AppCompatActivity.
     */
    override fun setTitle(resId: Int) {
        (activity as AppCompatActivity).setToolbarTitle(resId)
    }

    override fun setMessage(resId: Int) {
        if (errorMessage != null) {
            requireView().findViewById<TextView>(R.id.cancelContent).text = errorMessage
        } else {
            requireView().findViewById<TextView>(R.id.cancelContent).setText(resId)
        }
    }

    override fun showProgress() {
        // Only one dialog exists at a time, and repeated calls while one is shown do nothing.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, context!!.getString(R.string.progress_dialog_title), context?.getString(R.string.progress_dialog_message), true)
        }
    }

    override fun hideProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    override fun closeActivity() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.let { it.restartToHelpApp() }
    }

}
