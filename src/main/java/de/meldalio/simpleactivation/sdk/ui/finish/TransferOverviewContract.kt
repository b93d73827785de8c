/*
 * Defines the transfer overview screen as a view that lists, opens and titles categories and can
 * close the app, and a presenter that takes category and close clicks.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

class TransferOverviewContract {

    interface TransferOverviewView : MvpView {

        fun openCategory(categoryInfo: CategoryInfo)

        fun showCategories(categoryInfoList: List<CategoryInfo>)

        fun showErrorDialog(titleRes: Int)

        fun closeApp()
    }

    interface TransferOverviewPresenter : Presenter<TransferOverviewView> {
        fun onCategoryClicked(categoryInfo: CategoryInfo)

        fun onCloseClicked()

    }
}
