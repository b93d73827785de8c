/*
 * Handles the group picker's logic: picking a group marks all its items selected and refreshes the
 * view's list, while confirming only navigates back. attachView must run before start or any other
 * call, since view is lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection

class GroupSelectionPresenter : GroupSelectionContract.Presenter {
    lateinit var view: GroupSelectionContract.View

    override fun start() {
        super.start()
        refreshView()
    }

    override fun selectGroup(groupSelection: GroupSelection) {
        // Does not clear other groups; the fragment clears them before calling this.
        groupSelection.items.forEach { item -> item.isSelected = true }
        refreshView()
    }

    override fun attachView(view: GroupSelectionContract.View) {
        this.view = view
    }

    override fun confirmSelection() {
        view.navigateBack()
    }

    private fun refreshView() {
        view.refreshAdapter()
    }
}
