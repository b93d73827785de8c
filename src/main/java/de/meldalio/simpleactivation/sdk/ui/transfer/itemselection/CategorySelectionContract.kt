/*
 * Declares the two sides of the category check-all screen. The view renders the check-all state
 * and handles navigation. The presenter reacts to bulk selection, tab changes and done.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

/**
 * Contract between categoryView and categoryPresenter
 */

interface CategorySelectionContract {

    /**
     * View
     */
    interface CategoryView : MvpView {

        fun refreshCheckAll()
        fun showAllChecked()
        fun showNoneChecked()
        fun navigateBack()
    }


    interface CategoryPresenter : Presenter<CategoryView> {
        fun selectAll()
        fun deselectAll()
        fun refreshView()
        /**
         * Must be called before any refresh, because the presenter reads this category when it
         * refreshes.
         */
        fun setCategory(categoryInfo: CategoryInfo)
        fun onDoneClicked()
        fun onTabSelected(position:Int)
    }


}
