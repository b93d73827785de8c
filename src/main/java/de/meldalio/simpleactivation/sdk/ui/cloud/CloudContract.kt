/*
 * Pairs the cloud screen's presenter, which starts upload or download, with its view, which shows
 * a message id and opens either screen.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface CloudContract {
    interface CloudPresenterContract : Presenter<CloudView> {
        fun startUpload()

        fun startDownload()
    }

    interface CloudView : MvpView {
        fun showErrorMessage(messageId: Int)

        fun openUploadScreen()

        fun openDownloadScreen()
    }
}
