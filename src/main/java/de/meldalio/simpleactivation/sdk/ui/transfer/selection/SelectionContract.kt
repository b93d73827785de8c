/*
 * MVP contract for the group selection screen: the view forwards group, item, check-all and done
 * actions to the presenter, which answers by refilling the groups, setting the select-all checkbox
 * or closing the screen.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface SelectionContract {

    interface SelectionView : MvpView {

        /**
         * Refills the groups while keeping the expanded ones open.
         */
        fun expandSavedGroups()
        fun checkAllCheckbox()
        fun uncheckAllCheckbox()

        fun closeScreen()
    }

    interface SelectionPresenter : Presenter<SelectionView> {

        fun loadCategory(categoryInfo: CategoryInfo)
        fun selectGroup(selection: GroupSelection)
        fun selectItem(selection: ItemSelection)
        fun deselectGroup(selection: GroupSelection)
        fun onCheckAllSelected()
        fun onCheckAllDeselected()

        fun onDoneSelected()
    }
}
