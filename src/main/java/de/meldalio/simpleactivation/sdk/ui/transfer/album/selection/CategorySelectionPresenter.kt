/*
 * Keeps the selection flags of a category's items and mirrors them to the view. Every change to
 * the flags, whether for all items, one album or one item, ends in refreshState. That call sets
 * the select-all checkbox from allItemsSelected and redraws the adapters. Both attachView and
 * showCategory must run before start or any selection call, because view and categoryInfo are
 * lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

class CategorySelectionPresenter : AlbumSelectionContract.Presenter {

    lateinit var categoryInfo: CategoryInfo
    lateinit var view: AlbumSelectionContract.View

    override fun start() {
        super.start()
        refreshState()
    }

    override fun attachView(view: AlbumSelectionContract.View) {
        this.view = view
    }

    override fun showCategory(categoryInfo: CategoryInfo) {
        this.categoryInfo = categoryInfo
    }

    override fun selectAll() {
        categoryInfo.itemsInfoSelection.forEach { it.isSelected = true}
        refreshState()
    }

    override fun setAlbumChecked(album: GroupSelection, checked: Boolean) {
        album.items.forEach { it.isSelected = checked}
        view.updateItems(album.items, album.groupId)
        refreshState()
    }

    override fun deselectAll() {
        categoryInfo.itemsInfoSelection.forEach { it.isSelected = false}
        refreshState()
    }

    override fun confirmSelection() {
        view.navigateBack()
    }

    override fun selectItem(itemSelection: ItemSelection) {
        // Matches by item id, so the flag is flipped on the category's own entry rather than on
        // the passed object; first throws NoSuchElementException when no entry has that id.
        categoryInfo.itemsInfoSelection.first {  it.itemInfo.item.id == itemSelection.itemInfo.item.id}.let {
            it.isSelected = !it.isSelected
            refreshState()
        }
    }

    /**
     * Changes no flags: it only shows this album's items and marks its position as the selected
     * one.
     */
    override fun selectAlbum(album: GroupSelection, position: Int) {
        refreshState()
        view.updateItems(album.items, album.groupId)
        view.setSelectedAlbum(position)
    }

    fun updateSelectAllState() {
        if (categoryInfo.allItemsSelected()) {
            view.checkAllItems()
        } else {
            view.uncheckAllItems()
        }
    }

    fun refreshState() {
        updateSelectAllState()
        view.refreshAdapters()
    }

}
