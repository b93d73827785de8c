/*
 * Defines the selection screen's two sides. The presenter takes user actions: toggling one item,
 * checking or unchecking all items, and going back. It answers through view calls that redraw the
 * list, set the select-all box and navigate back.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface SelectionContract2 {

    interface SelectionView : MvpView {
        fun showItems(selection: List<ItemSelection>)

        fun checkAll()

        fun uncheckAll()

        fun goBack()
    }

    interface SelectionPresenter : Presenter<SelectionView> {

        fun setCategoryInfo(categoryInfo: CategoryInfo)
        fun toggleItem(itemInfo: ItemInfo)
        fun checkAll()
        fun uncheckAll()
        fun goBack()
    }
}
