/*
 * Holds the group selection and changes it in response to view events. After each change it
 * redraws the whole view: the list first, then the select-all checkbox state.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import android.os.Bundle
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo

class ItemSelectionPresenter2(private val groupSelection: GroupSelection) : ItemSelectionContract.Presenter {
	lateinit var view: ItemSelectionContract.View

	private fun refreshView() {
		view.populateItems()
		if (groupSelection.isGroupSelected()) {
			view.showAllSelected()
		} else {
			view.showNoneSelected()
		}
	}

	override fun start() {
		super.start()
		refreshView()
	}

	override fun saveState(out: Bundle) {
		super.saveState(out)
	}

	override fun attachView(view: ItemSelectionContract.View) {
		this.view = view
	}

	override fun stop() {
		super.stop()
	}

	override fun create(bundle: Bundle?) {
		super.create(bundle)
	}

	override fun resume() {
		super.resume()
	}

	override fun pause() {
		super.pause()
	}

	override fun destroy() {
		super.destroy()
	}

	override fun toggleItem(itemInfo: ItemInfo) {
		// Items are matched by item id rather than by object identity. first throws
		// NoSuchElementException when no item in the group has that id.
		val find = groupSelection.items.first { it.itemInfo.item.id == itemInfo.item.id }
		find.isSelected = !find.isSelected
		refreshView()
	}

	override fun selectAll() {
		groupSelection.items.forEach { it.isSelected = true }
		refreshView()
	}

	override fun deselectAll() {
		groupSelection.items.forEach { it.isSelected = false }
		refreshView()
	}

	override fun confirmSelection() {
		// Choices are written into groupSelection as they happen, so confirming only leaves the
		// screen.
		view.navigateBack()
	}
}
