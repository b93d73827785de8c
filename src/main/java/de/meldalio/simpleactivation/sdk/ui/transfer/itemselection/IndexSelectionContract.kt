/*
 * Contract for the indexed item screen: the presenter takes a category to load and single item
 * selections, and tells the view to redraw its items through updateItems.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface IndexSelectionContract {

    interface IndexSelectionPresenter : Presenter<IndexSelectionView> {
        fun selectItem(itemInfo: ItemInfo)
        fun loadCategory(categoryInfo: CategoryInfo)
    }

    interface IndexSelectionView : MvpView {
        fun updateItems()
    }
}
