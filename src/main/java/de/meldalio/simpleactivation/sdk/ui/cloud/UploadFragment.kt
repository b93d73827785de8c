/*
 * Shows the upload screen and passes user actions to the upload presenter obtained from
 * SdkApplication. After the layout is inflated, onViewCreated attaches this fragment to the
 * presenter and wires the choose-file button. The picker's result comes back through
 * onActivityResult and is handed to uploadFromIntent. The presenter then drives the screen through
 * showProgress, hideProgress and the two outcome methods, which switch between the progress bar
 * and the shared status layout.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.network.ContentPickerImpl
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import de.meldalio.simpleactivation.sdk.ui.MvpFragment

class UploadFragment : MvpFragment<UploadContract.UploadView, UploadContract.UploadPresenter>(), UploadContract.UploadView {


    override fun createPresenter(): UploadContract.UploadPresenter {
        return SdkApplication.get().uploadPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.upload_fragment, container, false)
        return view
    }

    /**
     * The presenter calls this to set the screen title, so it writes the text into the toolbar.
     * The cast requires the host activity to be an AppCompatActivity.
     */
    override fun showErrorMessage(titleRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleRes)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is attached before the button is wired, so the presenter has its view by
        // the time any upload callback can arrive.
        presenter.attachView(this)

        requireView().findViewById<AppCompatButton>(R.id.chooseFileButton).setClickListenerSafe {
            presenter.chooseFile(this)
        }
    }

    override fun showProgress() {
        // The status layout is hidden so a previous success or failure message is not shown while
        // a new upload runs.
        requireView().findViewById<LinearLayout>(R.id.uploadCompleteLayout).hideView()
        requireView().findViewById<ProgressBar>(R.id.progressBar).showView()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).hideView()
    }

    /**
     * Success and failure share one layout and differ only in image and text. A null file gives a
     * null path argument, which String.format prints as the word null.
     */
    override fun showUploadComplete(file: CloudFile?) {
        requireView().findViewById<LinearLayout>(R.id.uploadCompleteLayout).showView()
        requireView().findViewById<ImageView>(R.id.uploadStatusImage).setImageResource(R.drawable.download_complete)
        requireView().findViewById<TextView>(R.id.uploadStatus).text = String.format(getString(R.string.upload_successfully), file?.originalFullPath)
    }

    override fun showUploadFailed() {
        requireView().findViewById<LinearLayout>(R.id.uploadCompleteLayout).showView()
        requireView().findViewById<ImageView>(R.id.uploadStatusImage).setImageResource(R.drawable.download_failed)
        requireView().findViewById<TextView>(R.id.uploadStatus).text = getString(R.string.upload_failed)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the picker's own request code starts an upload. A cancelled
        // pick or any other request is passed to the superclass only.
        if (resultCode == Activity.RESULT_OK && requestCode == ContentPickerImpl.requestCode) {
            presenter.uploadFromIntent(data)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
