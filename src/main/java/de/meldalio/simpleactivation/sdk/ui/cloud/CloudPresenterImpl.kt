/*
 * Presenter holding no state but its view; it forwards upload and download requests to it.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import de.meldalio.simpleactivation.sdk.R

class CloudPresenterImpl : CloudContract.CloudPresenterContract {
    lateinit var view: CloudContract.CloudView

    override fun attachView(view: CloudContract.CloudView) {
        this.view = view
        // showErrorMessage doubles as the title setter, so attaching shows the cloud screen title.
        this.view.showErrorMessage(R.string.cloud_screen_title)
    }

    override fun startUpload() {
        view.openUploadScreen()
    }

    override fun startDownload() {
        view.openDownloadScreen()
    }
}
