/*
 * Hosts the download list screen and sits between its presenter and the list adapter. Row taps
 * reach it as a DownloadActionListener: start and retry go to the presenter, while opening a file
 * is handled here. The presenter, taken from SdkApplication.graph, drives the screen back through
 * the DownloadView methods, which mostly forward to the adapter or the activity. Permission
 * requests go to the system under permissionRequestCode, and their outcome goes back to the
 * presenter.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showToast
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import de.meldalio.simpleactivation.sdk.ui.MvpFragment

class DownloadFragment : MvpFragment<DownloadContract.DownloadView, DownloadContract.DownloadPresenter>(),
    DownloadActionListener, DownloadContract.DownloadView {

    /**
     * Assigned only in onViewCreated, so updateFileStatus and showDownloadData need that to have
     * run first.
     */
    lateinit var adapter: DownloadListAdapter

    /**
     * Tags this fragment's permission requests, so onRequestPermissionsResult reacts to its own
     * result and ignores any other code.
     */
    private val permissionRequestCode = 1444

    /**
     * DownloadActionListener implementation
     */
    override fun startDownload(cloudFile: CloudFile) {
        presenter.startDownload(cloudFile)
    }

    override fun retryDownload(cloudFile: CloudFile) {
        presenter.retryDownload(cloudFile)
    }

    /**
     * Guesses the MIME type from the extension of the URI path and asks the system for an app to
     * view the file. For example, a path ending in report.pdf gives extension pdf and type
     * application/pdf. With an unknown extension the type stays null.
     */
    override fun openFile(cloudFile: CloudFile) {
        val mime = MimeTypeMap.getSingleton()
        val ext = MimeTypeMap.getFileExtensionFromUrl(cloudFile.uri?.path)
        val fileType = mime.getMimeTypeFromExtension(ext)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(cloudFile.uri, fileType)
        context?.startActivity(intent)
    }
    // end DownloadActionListener implementation

    /**
     * DownloadView implementation
     */
    override fun updateFileStatus(cloudFile: CloudFile, status: DownloadState) {
        adapter.updateItem(cloudFile, status)
    }

    override fun showDownloadData(data: DownloadData) {
        adapter.setData(data)
    }

    override fun askPermissions(permissions: List<String>) {
        // The result arrives in onRequestPermissionsResult.
        requestPermissions(permissions.toTypedArray(), permissionRequestCode)
    }

    override fun createPresenter(): DownloadContract.DownloadPresenter {
        return SdkApplication.graph.downloadPresenter()
    }

    override fun showErrorDialog(messageId: Int) {
        (activity as AppCompatActivity).setToolbarTitle(messageId)
    }

    override fun showToast(messageId: Int) {
        activity?.showToast(getString(messageId))
    }

    /**
     * Both methods look up the progress bar in the inflated layout on each call, so the fragment's
     * view must exist.
     */
    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).showView()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).hideView()
    }

    override fun closeScreen() {
        activity?.finish()
    }
    // end DownloadView implementation

    // Fragment lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.download_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            permissionRequestCode -> {
                // -1 is PERMISSION_DENIED, so a single refusal counts as denial of all. An empty
                // result array, from a cancelled request, also counts as denial.
                if (grantResults.isEmpty() || grantResults.contains(-1)) {
                    presenter.onPermissionsDenied()
                } else {
                    presenter.onPermissionsGranted()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connects the presenter to this fragment as its DownloadView once the layout is inflated.
        presenter.attachView(this)

        with(requireView().findViewById<RecyclerView>(R.id.downloadList)) {
            layoutManager = LinearLayoutManager(activity)
            // The list starts with an empty DownloadData until the presenter calls
            // showDownloadData, and the fragment passes itself as the row callback.
            this@DownloadFragment.adapter = DownloadListAdapter(
                activity!!,
                LayoutInflater.from(this@DownloadFragment.context),
                DownloadData(sortedMapOf()),
                this@DownloadFragment)
            // Inside with, the bare adapter is the RecyclerView's own property, so it is set to
            // the fragment's adapter field assigned just above.
            adapter = this@DownloadFragment.adapter
        }
    }
}
