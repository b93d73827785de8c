/*
 * Declares the view and presenter pair for the overview screen. The presenter receives item taps
 * together with their category, and pushes category contents, a title resource and error message
 * resources back to the view.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

class OverviewContract {
    interface OverviewView : MvpView {
        fun showCategory(infoCat: CategoryInfo)
        fun setTitle(titleRes: Int)
        fun showErrorMessage(messageRes: Int)
    }

    interface OverviewPresenter : Presenter<OverviewView> {
        fun onItemSelected(item: ItemSelection, categoryInfo: Category)
    }
}
