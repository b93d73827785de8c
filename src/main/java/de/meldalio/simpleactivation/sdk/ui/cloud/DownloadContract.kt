/*
 * Pairs the download screen's view and presenter contracts. The presenter pushes file states,
 * messages and permission requests to the view, and the view reports user actions and permission
 * outcomes back to it.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.BasePresenter

class DownloadContract {
    interface DownloadView : MvpView {
        fun updateFileStatus(cloudFile: CloudFile, status: DownloadState)

        fun showDownloadData(data: DownloadData)

        /**
         * The view answers by calling onPermissionsGranted or onPermissionsDenied on the
         * presenter.
         */
        fun askPermissions(permissions: List<String>)

        fun showErrorDialog(messageId: Int)

        fun showToast(messageId: Int)

        fun showProgress()

        fun hideProgress()

        fun closeScreen()
    }

    interface DownloadPresenter : BasePresenter<DownloadView> {
        fun startDownload(cloudFile: CloudFile)

        fun retryDownload(cloudFile: CloudFile)

        fun onPermissionsDenied()

        fun onPermissionsGranted()
    }
}
