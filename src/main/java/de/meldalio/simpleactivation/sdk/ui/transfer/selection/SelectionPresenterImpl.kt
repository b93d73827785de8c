/*
 * Keeps item selection in the CategoryInfo it is given and changes the isSelected flags on the
 * entries in place. After each change it pushes the full list to the view and sets the select-all
 * box from allItemsSelected. Both setCategoryInfo and attachView must run before start or any
 * action, because both fields are lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.os.Bundle

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.SelectionContract2.SelectionPresenter
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.SelectionContract2.SelectionView

class SelectionPresenterImpl : SelectionPresenter {

    lateinit var view: SelectionView
    private lateinit var categoryInfo: CategoryInfo

    /**
     * For example, with two of three items selected, allItemsSelected is false and the view
     * unchecks the box without changing the items.
     */
    private fun updateView() {
        view.showItems(categoryInfo.itemsInfoSelection)
        if (categoryInfo.allItemsSelected()) {
            view.checkAll()
        } else {
            view.uncheckAll()
        }
    }

    override fun setCategoryInfo(categoryInfo: CategoryInfo) {
        this.categoryInfo = categoryInfo
    }


    override fun toggleItem(itemInfo: ItemInfo) {

        val list = categoryInfo.itemsInfoSelection

        // Entries are matched by item id, not by object; first throws NoSuchElementException when
        // no entry matches.
        val itemSelec = list.first { it.itemInfo.item.id === itemInfo.item.id }
        itemSelec.isSelected = !itemSelec.isSelected

        updateView()
    }

    override fun checkAll() {
        for (selection in categoryInfo.itemsInfoSelection) {
            selection.isSelected = true
        }
        updateView()
    }

    override fun uncheckAll() {
        for (selection in categoryInfo.itemsInfoSelection) {
            selection.isSelected = false
        }
        updateView()
    }

    override fun goBack() {
        view.goBack()
    }

    override fun attachView(view: SelectionView) {
        this.view = view
    }

    /**
     * This shows the initial list and sets the select-all box before the user acts.
     */
    override fun start() {
        super.start()
        updateView()
    }

    override fun resume() {
        super.resume()
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
    }
}
