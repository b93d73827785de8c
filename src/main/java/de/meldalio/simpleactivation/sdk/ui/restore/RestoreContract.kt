package de.meldalio.simpleactivation.sdk.ui.restore

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Contract between the restore screen and its presenter; the presenter calls these view methods,
 * and the view reports user actions back.
 */
interface RestoreContract {

    interface RestoreView : MvpView {

        fun showLayout(layoutResID: Int)

        fun showFileName(fileName: String)

        fun showFileSize(fileSize: String)

        fun showFileDate(fileDate: String)

        fun showFileTime(fileTime: String)

        /**
         * Called by the presenter as soon as the view is attached.
         */
        fun initView()

        fun showFileInfo()

        fun hideFileInfo()

        fun showRestoreButtons()

        fun showNoBackupMessage()

        fun showDisconnected()
    }

    interface RestorePresenter : Presenter<RestoreView> {

        // Watch for USB connection status. Ask the user to re-connect the USB cable if not connected.
        fun startUsbWatch()

        fun onContinueClicked()
    }
}
