package de.meldalio.simpleactivation.sdk.ui.cloud

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.core.navigation.EmptyObserver
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import okhttp3.ResponseBody
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * Presents the user's cloud files and downloads them one by one. Statuses live in DownloadData,
 * which survives recreation through onSaveState and onRestoreState.
 */
class DownloadPresenter(val context: Context,
                        private val permissionChecker: PermissionChecker,
                        private val cloudManager: CloudRepository) : DownloadContract.DownloadPresenter {

    private lateinit var view: DownloadContract.DownloadView
    private lateinit var data: DownloadData

    private val subscriptions = CompositeSubscription()

    /**
     * Creates a data from the list of files received from the CloudsManager.
     * ! All statuses of the files is initialized to DownloadState.INITIALIZED
     */
    private fun createData(cloudFiles: List<CloudFile>) : DownloadData {
        // sortedMapOf needs CloudFile to be Comparable. Files that compare equal collapse into one
        // entry.
        val data = sortedMapOf<CloudFile, DownloadState>()
        cloudFiles.forEach {
            data.put(it, DownloadState.INITIALIZED)
        }
        return DownloadData(data)
    }

    /**
     * Main function which downloads the file for a user from the CloudManager.
     * When download starts, the status of the file is changed to DownloadState.STARTED
     * When flow is successfully completed, the status of the file is changed to DownloadState.COMPLETED
     * When a body is received, tries to write it to a file on the device.
     * If write on the device was successfull, status again is changed to DownloadState.WRITTEN_ON_DISK
     *
     * When flow is not successfull, status of file is changed to DownloadState.FAILED
     * This status is retryable, so you can call retryDownload on the coresponding CloudFile.
     */
    private fun startDownload(cloudKey: String, file: CloudFile) {
        // The view is told before subscribing, so the row shows STARTED even if the request fails
        // at once.
        view.updateFileStatus(file, DownloadState.STARTED)
        Timber.tag("Download").d("Download started for file: ${file.originalFileName}")
        val subscription = cloudManager.downloadFile(cloudKey, file)
                .subscribeOn(Schedulers.io())
                .map { body -> body?.let { FileUtils.helper.downloadToFile(context, it, file.originalFileName) } ?: Uri.EMPTY }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyObserver<Uri>() {
                    override fun onError(e: Throwable?) {
                        Timber.tag("Download").d("Download failed: " + e?.message)
                        view.updateFileStatus(file, DownloadState.FAILED)
                    }

                    override fun onNext(result: Uri?) {
                        Timber.tag("Download").d("Download completed")
                        // COMPLETED only means the body arrived and a write was attempted. A null
                        // body, or a write that returns Uri.EMPTY, leaves the file at COMPLETED.
                        view.updateFileStatus(file, DownloadState.COMPLETED)
                        if (result != null) {
                            // Uri.EMPTY marks a failed write, so the file's uri is set only when
                            // something was saved.
                            if (result != Uri.EMPTY) {
                                file.uri = result
                                view.updateFileStatus(file, DownloadState.WRITTEN_ON_DISK)
                            }
                        }
                    }
                })

        // Kept so onStop can cancel the request together with the other subscriptions.
        subscriptions.add(subscription)
    }

    /**
     * Initialization method called when this presenter starts. This method
     * will initialize the view with the list of files to download
     *
     * If list of files is empty, this method will fetch the files via the manager and will show
     * loading screen. When it is received, actual list will be shown on the view and statuses of
     * files will be restored accordingly
     */
    private fun updateView() {
        // all permissions granted: show the data, otherwise ask the user for the missing ones
        if (getMissingPermissions().isEmpty()) {
            // probably user have granted permissions and we shall restore the data,
            // otherwise load the data from remote user
            if (data.isEmpty()) {
                // An empty map means nothing was restored, so the list is fetched from the cloud.
                loadFiles()
            } else {
                // Downloads still marked STARTED were cut off by the stop, so they run again
                // before the list is shown.
                restartPendingDownloads()
                view.showDownloadData(data)
            }
        } else {
            // if permissions are missing, ask the user for them
            view.askPermissions(getMissingPermissions())
        }
    }

    private fun getMissingPermissions(): List<String> {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val missingPermissions = mutableListOf<String>()
        for (permission in permissions) {
            // Only a result of exactly -1 counts as missing; any other value is treated as
            // granted.
            if (-1 == permissionChecker.checkPermissionGranted(permission)) {
                missingPermissions.add(permission)
            }
        }

        return missingPermissions
    }

    /**
     * Loads the list of files from the cloud manager. This function CAN NOT restore the state
     * if the download was in process, but only merges the data received FROM CLOUD MANAGER
     */
    private fun loadFiles() {
        view.showProgress()
        // Files are always listed for the fixed TEST_USER key.
        val subscription = cloudManager.getUserFiles(TEST_USER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyObserver<List<CloudFile>>() {
                    override fun onError(e: Throwable?) {
                        view.hideProgress()
                        view.showToast(R.string.download_error_no_files)
                    }

                    override fun onNext(cloudFiles: List<CloudFile>) {
                        view.hideProgress()
                        // Merged into the existing data rather than replacing it, so entries
                        // restored from the bundle are kept.
                        data.mergeFrom(createData(cloudFiles))
                        view.showDownloadData(data)
                    }
                })

        subscriptions.add(subscription)
    }

    override fun onStart() {
        super.onStart()
        // data is lateinit. onRestoreState must run before this, or the first read of data throws.
        updateView()
    }

    override fun onSaveState(out: Bundle) {
        super.onSaveState(out)
        // Stored under the same key that onRestoreState reads back.
        out.putParcelable(DOWNLOAD_DATA_KEY, data)
    }

    override fun startDownload(file: CloudFile) {
        // Downloads always use the fixed TEST_USER key.
        startDownload(TEST_USER, file)
    }

    override fun attachView(view: DownloadContract.DownloadView) {
        this.view = view
        this.view.showErrorDialog(R.string.download_screen_title)
    }

    override fun onStop() {
        if (!subscriptions.isUnsubscribed) {
            subscriptions.clear()
        }
        super.onStop()
    }

    override fun onRestoreState(bundle: Bundle?) {
        super.onRestoreState(bundle)
        data = if (bundle != null) {
            // A non-null bundle must contain DOWNLOAD_DATA_KEY; otherwise the !! throws.
            bundle.getParcelable<DownloadData>(DOWNLOAD_DATA_KEY)!!
        } else {
            // No saved state gives an empty map, which makes updateView load the files from the
            // cloud.
            DownloadData(sortedMapOf())
        }
    }

    override fun retryDownload(file: CloudFile) {
        // The row is reset first, then startDownload moves it straight to STARTED.
        view.updateFileStatus(file, DownloadState.INITIALIZED)
        startDownload(TEST_USER, file)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPermissionsDenied() {
        view.showToast(R.string.permissions_not_granted_msg)
        view.closeScreen()
    }

    override fun onPermissionsGranted() {
        loadFiles()
    }

    fun getView(): DownloadContract.DownloadView {
        return this.view
    }

    fun getData(): DownloadData {
        return this.data
    }

    /**
     * Simply restarts the pending downloads
     */
    fun restartPendingDownloads() {
        data.map.forEach {
            // Only entries that were STARTED are retried. FAILED ones wait for an explicit
            // retryDownload.
            if (it.value == DownloadState.STARTED) {
                retryDownload(it.key)
            }
        }
    }

    companion object {
        private const val DOWNLOAD_DATA_KEY = "dp.download.data.key"
        private const val TEST_USER = "TestUser2"
    }
}
