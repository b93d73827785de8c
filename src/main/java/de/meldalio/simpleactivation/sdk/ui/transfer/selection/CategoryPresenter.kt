/*
 * Keeps one category's item selection flags in step with a selection screen. attachView and
 * loadCategory must both run before start or any selection call, because updateViewState reads
 * both lateinit fields and throws if either is unset. Each action first changes isSelected on the
 * item selections, either on a whole group, one item or all items, and then calls updateViewState.
 * That call expands the saved groups and sets the check-all box from categoryInfo.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

class CategoryPresenter : SelectionContract.SelectionPresenter {
    lateinit var view: SelectionContract.SelectionView
    lateinit var categoryInfo: CategoryInfo

    override fun start() {
        super.start()
        updateViewState()
    }

    override fun loadCategory(categoryInfo: CategoryInfo) {
        this.categoryInfo = categoryInfo
    }

    override fun selectGroup(groupSelection: GroupSelection) {
        // Only sets flags, so items already selected in other groups stay selected.
        groupSelection.items
            .forEach { item -> item.isSelected = true }
        updateViewState()
    }

    override fun selectItem(itemSelection: ItemSelection) {
        // Matching on both id and groupType keeps equal ids in different groups apart. The flag
        // that changes belongs to the entry held in categoryInfo. first throws
        // NoSuchElementException when nothing matches.
        val itemInfo: ItemSelection =
            categoryInfo.itemsInfoSelection
                .first { i ->
                    i.itemInfo.item.id == itemSelection.itemInfo.item.id &&
                            i.itemInfo.item.groupType == itemSelection.itemInfo.item.groupType
                }
        // Toggles, so tapping a selected item deselects it.
        itemInfo.isSelected = !itemInfo.isSelected
        updateViewState()
    }

    override fun attachView(view: SelectionContract.SelectionView) {
        this.view = view
    }

    override fun deselectGroup(groupSelection: GroupSelection) {
        groupSelection.items
            .forEach { item -> item.isSelected = false }
        updateViewState()
    }

    private fun updateViewState() {
        view.expandSavedGroups()

        // The check-all box is checked only when allItemsSelected reports true, so deselecting any
        // single item unchecks it.
        if (categoryInfo.allItemsSelected()) {
            view.checkAllCheckbox()
        } else {
            view.uncheckAllCheckbox()
        }
    }

    override fun onCheckAllSelected() {
        categoryInfo.itemsInfoSelection
            .forEach { i -> i.isSelected = true }
        updateViewState()
    }

    override fun onCheckAllDeselected() {
        categoryInfo.itemsInfoSelection
            .forEach { i -> i.isSelected = false }
        updateViewState()
    }

    override fun onDoneSelected() {
        view.closeScreen()
    }
}
