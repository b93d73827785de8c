/*
 * MVP contract for picking items of a group: the presenter takes toggle, select-all, deselect-all
 * and confirm requests, and answers by telling the view to redraw, set the checkbox or go back.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo
import de.meldalio.simpleactivation.sdk.ui.MvpView

interface ItemSelectionContract {
	interface View : MvpView {

		fun populateItems()

		fun showAllSelected()

		fun showNoneSelected()

		fun navigateBack()
	}

	interface Presenter : de.meldalio.simpleactivation.sdk.ui.Presenter<View> {
		fun toggleItem(itemInfo: ItemInfo)

		fun selectAll()

		fun deselectAll()

		fun confirmSelection()
	}
}
