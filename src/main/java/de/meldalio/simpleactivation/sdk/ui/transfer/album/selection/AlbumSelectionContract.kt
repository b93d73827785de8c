/*
 * Defines how the album selection presenter and its view work together. The presenter receives the
 * user's category, album, item, select-all and confirm actions. The view exposes the callbacks the
 * presenter uses to refill the item list, move the album highlight, redraw the adapters, set the
 * select-all state and leave the screen.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView

interface AlbumSelectionContract {
    interface Presenter : de.meldalio.simpleactivation.sdk.ui.Presenter<View> {
        fun showCategory(categoryInfo: CategoryInfo)

        fun setAlbumChecked(groupSelection: GroupSelection, isChecked: Boolean)

        fun selectAlbum(groupSelection: GroupSelection, position: Int)

        fun selectItem(itemSelection: ItemSelection)

        fun selectAll()

        fun deselectAll()

        fun confirmSelection()
    }

    interface View : MvpView {
        fun updateItems(items: List<ItemSelection>, selectedId: Long)

        fun setSelectedAlbum(position: Int)

        fun refreshAdapters()

        fun checkAllItems()

        fun uncheckAllItems()

        fun navigateBack()
    }
}
