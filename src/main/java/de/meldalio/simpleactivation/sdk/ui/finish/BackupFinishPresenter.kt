/*
 * Handles the backup finish screen. Attaching a view sets its title, and a close click first tells
 * AppManager the backup is finished, then asks the view to close the app.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.AppManager

class BackupFinishPresenter(
        private val context: Context,
        private val appManager: AppManager) : FinishContract.FinishPresenter {

    /**
     * Set only by attachView, so calling onCloseClicked before attaching throws.
     */
    lateinit var view: FinishContract.FinishView

    override fun attachView(view: FinishContract.FinishView) {
        this.view = view
        view.showTitle(R.string.backup_finish_title)
    }

    override fun onCloseClicked() {
        appManager.finishBackup()
        view.closeApp()
    }

}
