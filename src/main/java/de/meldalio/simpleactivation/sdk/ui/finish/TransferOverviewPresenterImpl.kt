/*
 * Drives the transfer overview. On attach it stores the view, sets the view's title and reads info
 * data from preferences. On start it records a view event and hands the stored categories to the
 * view. Category clicks go to launcher callbacks or back to the view, and the close click finishes
 * the current operation mode before asking the view to close the app. attachView must run before
 * start or any click handler, since the view and info data are lateinit and set only there.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.network.StatusCallback
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData
import timber.log.Timber

internal class TransferOverviewPresenterImpl(private val context: Context, private val launcher: StatusCallback, private val preferences: AppSettings, private val appManager: AppManager, private val tracker: Tracker) : TransferOverviewContract.TransferOverviewPresenter {

    lateinit var view: TransferOverviewContract.TransferOverviewView
    lateinit var transferInfoData: InfoData

    override fun start() {
        super.start()
        tracker.trackEvent(TrackingData.View.TRANSFER_OVERVIEW, true)
        view.showCategories(transferInfoData.categoriesInfo)
    }

    override fun attachView(view: TransferOverviewContract.TransferOverviewView) {
        this.view = view
        // The fragment turns this call into its toolbar title.
        this.view.showErrorDialog(R.string.receive_overview_title)
        transferInfoData = preferences.infoData
    }

    override fun onCategoryClicked(categoryInfo: CategoryInfo) {
        val category = categoryInfo.category
        // Categories with a dedicated app are handed to the launcher, all others are shown in place
        when {
            // IMAGES and VIDEOS share one callback; any category not named in these branches falls
            // through to view.openCategory, which the fragment passes to its ReceiveView host.
            category == Category.IMAGES || category == Category.VIDEOS -> launcher.onStart()
            category == Category.MUSIC -> launcher.onStop()
            category == Category.DOCUMENTS -> launcher.onPause()
            category == Category.CONTACTS -> launcher.onResume()
            category == Category.CALENDAR -> launcher.onFinish()
            category == Category.CALL_LOG -> launcher.onError()
            category == Category.SMS -> launcher.onSuccess()
            category == Category.SETTINGS -> launcher.onReset()
            else -> view.openCategory(categoryInfo)
        }
    }

    override fun onCloseClicked() {
        val operationMode = OperationMode.getOperationMode(preferences)
        when {
            operationMode === OperationMode.TRANSFER -> {
                // Only the transfer mode records a tracking event before finishing.
                tracker.trackEvent(TrackingData.Event.CLOSE_APP_RECEIVE, false)
                appManager.finishTransfer()
            }
            operationMode === OperationMode.BACKUP -> appManager.finishBackup()
            // NONE only logs an error, and a mode matching no branch does nothing; in every case
            // the view is still asked to close below.
            operationMode === OperationMode.NONE -> Timber.e("Invalid operation mode ! None")
        }
        view.closeApp()
    }
}
