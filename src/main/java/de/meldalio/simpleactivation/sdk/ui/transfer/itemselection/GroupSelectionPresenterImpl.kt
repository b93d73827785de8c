/*
 * Presenter for the group screen: selectGroup and deselectGroup set isSelected on every item of
 * the given group. Each of them, and start, then asks the attached view to updateGroups.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection

class GroupSelectionPresenterImpl : GroupSelectionContract.GroupSelectionPresenter {

    /**
     * attachView must run before start or any selection call, because view is lateinit.
     */
    lateinit var view: GroupSelectionContract.GroupSelectionView

    private fun notifyViewChanged() {
        view.updateGroups()
    }

    override fun attachView(view: GroupSelectionContract.GroupSelectionView) {
        this.view = view
    }

    override fun start() {
        super.start()
        notifyViewChanged()
    }

    override fun selectGroup(groupSelection: GroupSelection) {
        for (item in groupSelection.items) {
            item.isSelected = true
        }
        notifyViewChanged()
    }

    override fun deselectGroup(groupSelection: GroupSelection) {
        for (item in groupSelection.items) {
            item.isSelected = false
        }
        notifyViewChanged()
    }
}
