package de.meldalio.simpleactivation.sdk.ui.restore

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * This specifies the contract between the view and the presenter.
 */
interface BackupContract {

    /**
     * Represents a View in the MVP pattern.
     */
    interface BackupView : MvpView {

        /**
         * onButtonClicked compares the clicked text with these back-stack tags. If two tags are
         * equal, the earlier branch there wins.
         */
        val unzipInProgressTag: String
        val unzipFinishedTag: String
        val selectionTag: String
        val backupDataTag: String
        val unzipCancelledTag: String
        val desktopBackupDetailsTag: String

        fun showRestoreStarted()

        fun showRestoreDesktop()

        fun showInfoPage()
        fun showHint()
        fun showProgress()
        fun showFinished()
        fun showErrorMessage(msg: String)
        fun showRestoreDone()
        fun showErrorId(textId: Int)

        fun showDone()
        fun showFinishDialog()
    }

    interface BackupPresenter : Presenter<BackupView> {
        fun onHintRequested(text: String)
        /**
         * Returns true if the text matched a known label and was handled, and false otherwise.
         */
        fun onButtonClicked(text: String): Boolean
        fun onCancelRequested()
        fun checkBackupMode()
    }
}
