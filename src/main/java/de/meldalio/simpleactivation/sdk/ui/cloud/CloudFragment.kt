/*
 * Start screen of the cloud flow. It gets its presenter from the SDK object graph, attaches itself
 * once its view exists and routes the upload and download buttons to that presenter. The presenter
 * calls back into this view, which forwards navigation to the host activity through
 * CloudFlowCallback and shows messages as the toolbar title.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle

class CloudFragment : MvpFragment<CloudContract.CloudView, CloudContract.CloudPresenterContract>(), CloudContract.CloudView {

    /**
     * Assigned in onAttach, before any view or click exists, so the navigation methods can rely on
     * it.
     */
    lateinit var cloudFlowCallback: CloudFlowCallback

    override fun createPresenter(): CloudContract.CloudPresenterContract {
        return SdkApplication.graph().cloudPresenter()
    }

    /**
     * Messages go to the toolbar title; a host that is not an AppCompatActivity makes this cast
     * throw ClassCastException.
     */
    override fun showErrorMessage(messageId: Int) = (activity as AppCompatActivity).setToolbarTitle(messageId)

    override fun openUploadScreen() = cloudFlowCallback.openUploadScreen()

    override fun openDownloadScreen() = cloudFlowCallback.openDownloadScreen()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Checked at attach time so a host without the callback fails immediately instead of at
        // the first button press.
        if (context is CloudFlowCallback) {
            cloudFlowCallback = context
        } else {
            throw IllegalStateException("Must be attached to CloudFlowCallback")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cloud_fragment, container, false)
    }

    override fun onDestroyView() = super.onDestroyView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching before the listeners are set means no click can reach the presenter while its
        // lateinit view is still unset.
        presenter.attachView(this)
        requireView().findViewById<AppCompatButton>(R.id.uploadButton).setClickListenerSafe {
            presenter.startUpload()
        }
        requireView().findViewById<AppCompatButton>(R.id.downloadButton).setClickListenerSafe {
            presenter.startDownload()
        }
    }
}
