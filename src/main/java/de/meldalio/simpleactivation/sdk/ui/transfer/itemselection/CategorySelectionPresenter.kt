package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo

/**
 * A custom presenter that presents the info about data items that can be selected to find its view and populated
 */


class CategorySelectionPresenter : CategorySelectionContract.CategoryPresenter {


    lateinit var view: CategorySelectionContract.CategoryView
    lateinit var categoryInfo: CategoryInfo


    // Refreshes the pages first, then the check-all state
    private fun refreshAll() {
        view.refreshCheckAll()
        refreshView()
    }

    override fun resume() {
        super.resume()
        refreshAll()
    }


    override fun setCategory(categoryInfo: CategoryInfo) {
        this.categoryInfo = categoryInfo
    }

    override fun onDoneClicked() {
        view.navigateBack()
    }


    override fun attachView(view: CategorySelectionContract.CategoryView) {
        this.view = view
    }

    override fun refreshView() {
        // Any partial selection, including none, shows the box unchecked; only a full selection
        // checks it.
        if (categoryInfo.allItemsSelected()) {
            view.showAllChecked()

        } else {
            view.showNoneChecked()
        }
    }

    override fun selectAll() {
        // Flags change in place on the shared CategoryInfo, so the pages see the new state once
        // refreshAll runs.
        categoryInfo.itemsInfoSelection.forEach { it.isSelected = true }

        refreshAll()
    }

    /**
     * The position is unused; any tab change just resyncs the pages and the check-all box.
     */
    override fun onTabSelected(position:Int) {
        refreshAll()
    }

    override fun deselectAll() {
        categoryInfo.itemsInfoSelection.forEach { it.isSelected = false }
        refreshAll()
    }


}
