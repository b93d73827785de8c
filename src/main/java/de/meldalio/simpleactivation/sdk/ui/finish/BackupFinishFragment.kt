/*
 * Shows the screen that ends a backup. newInstance stores an optional backup Uri in the arguments,
 * and onCreate reads it back. onViewCreated then attaches the presenter, shows the formatted
 * location if a Uri was given, and wires the close button. A close click goes to the presenter,
 * which calls back closeApp to restart into the help app.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.net.Uri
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
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.util.BackupLocationFormatter

class BackupFinishFragment : MvpFragment<FinishContract.FinishView, FinishContract.FinishPresenter>(), FinishContract.FinishView {

    private var backupUri: Uri? = null

    override fun createPresenter(): FinishContract.FinishPresenter {
        return SdkApplication.graph.finishPresenter()
    }

    /**
     * Needs the inflated view because it looks up the text view with requireView, so it is only
     * called from onViewCreated. The location text is made visible only here, so without a Uri it
     * keeps the visibility the layout gives it.
     */
    fun showBackupUri(uri: Uri) {
        val backupLocText = requireView().findViewById<TextView>(R.id.backupLocationText)

        backupLocText.text = BackupLocationFormatter.formatBackupLocation(context!!, uri)
        backupLocText.showView()
    }

    /**
     * The host must be an AppCompatActivity, or this cast throws.
     */
    override fun showTitle(titleRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleRes)
    }

    override fun closeApp() {
        activity?.restartToHelpApp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment was created with a null Uri or without arguments, and
        // onViewCreated then skips the location text.
        backupUri = arguments?.getParcelable(backupUriKey)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.backup_finish_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching makes the presenter call showTitle at once, so the fragment must already be
        // attached to its activity.
        presenter.attachView(this)

        backupUri?.let { showBackupUri(it) }

        requireView().findViewById<Button>(R.id.closeAppButton).setClickListenerSafe(View.OnClickListener {
            presenter.onCloseClicked()
        })
    }

    companion object {
        /**
         * The same key is used to write the Uri in newInstance and to read it in onCreate.
         */
        private val backupUriKey = "bff.backupUri.key"

        /**
         * A null Uri is stored as is and read back as null, so no location is shown.
         */
        fun newInstance(backupUri: Uri?): Fragment {
            val fragment = BackupFinishFragment()

            val args = Bundle()
            args.putParcelable(backupUriKey, backupUri)

            fragment.arguments = args

            return fragment
        }
    }
}
