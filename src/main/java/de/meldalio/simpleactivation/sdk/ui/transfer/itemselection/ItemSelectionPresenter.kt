/*
 * Toggles the selection of single items in a category and tells the attached view to redraw its
 * items. Both the view and the category must be set before resume or a toggle, since both are read
 * then.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo

/**
 * A custom presenter that presents the info about data items that can be selected to find its view and populated
 */

class ItemSelectionPresenter: IndexSelectionContract.IndexSelectionPresenter {
    
    lateinit var view: IndexSelectionContract.IndexSelectionView
    lateinit var categoryInfo: CategoryInfo


    override fun resume() {
        super.resume()
        refreshView()
    }

    override fun loadCategory(categoryInfo: CategoryInfo) {
        this.categoryInfo = categoryInfo
    }


    override fun attachView(view: IndexSelectionContract.IndexSelectionView) {
        this.view = view
    }

    private fun refreshView() {
        view.updateItems()
    }

    /**
     * Matches by item id, so any ItemInfo with the same id toggles the stored entry; first throws
     * if no entry matches.
     */
    override fun selectItem(itemInfo: ItemInfo) {
        val selection = categoryInfo.itemsInfoSelection.first {
            it.itemInfo.item.id == itemInfo.item.id
        }

        selection.isSelected = !selection.isSelected
        refreshView()
    }
}
