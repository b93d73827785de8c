/*
 * Defines the two sides of the finish screen: the presenter builds overview rows and reacts to
 * results, and the view shows the dialog, overview, texts and navigation it asks for. The view
 * forwards clicks and activity results back to the presenter.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OverviewItem
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface ReceiveFinishContract {

    interface FinishView : MvpView {

        /**
         * The user's choice in the dialog is reported through dialogCallback.
         */
        fun showInstallDialog(categoryInfo: CategoryInfo, dialogCallback: FinishCallbacks)

        fun showOverview(infoData: InfoData)

        fun showMessage(@StringRes messageRes: Int)

        fun showRestoreTexts()
        fun showReceiveTexts()

        fun navigateNext()
    }

    interface FinishPresenter : Presenter<FinishView> {

        /**
         * Turns a category into overview rows; the view calls this and getImageItems while filling
         * the overview.
         */
        fun getContactItems(contactsCategory: CategoryInfo): List<OverviewItem>

        fun getImageItems(imagesCategory: CategoryInfo): List<OverviewItem>

        fun openOverview(fragment: Fragment)

        /**
         * The view passes activity results here without the Intent data.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int)

    }
}
