/*
 * Shows a group's items in a list, with a select-all checkbox in the activity's toolbar, and
 * passes every user action to the presenter, which answers through the View callbacks. The group
 * arrives as a parcelable argument, read in onCreate for the list and read again for the
 * presenter. Item clicks, the checkbox and the done menu entry each map to one presenter call. The
 * fragment changes no selection state itself.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.ItemSelectionAdapter2
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class ItemSelectionFragment : MvpFragment<ItemSelectionContract.View, ItemSelectionContract.Presenter>(), ItemSelectionContract.View {

	lateinit var toolbar: Toolbar
	lateinit var checkAllCheckbox: CheckBox
	lateinit var adapter: ItemSelectionAdapter2
	lateinit var albumSelection: GroupSelection

	companion object {
		var ALBUM_SELECTION_KEY = "tsf.albumSelection.key"

		/**
		 * The group is stored in the arguments bundle, so both createPresenter and onCreate can
		 * read it back under the same key.
		 */
		fun newInstance(albumSelection: GroupSelection): Fragment {
			val f = ItemSelectionFragment()
			val args = Bundle()
			args.putParcelable(ALBUM_SELECTION_KEY, albumSelection)
			f.arguments = args
			return f
		}
	}

	override fun createPresenter(): ItemSelectionPresenter2 {
		return ItemSelectionPresenter2(arguments!!.getParcelable(ALBUM_SELECTION_KEY))
	}

	override fun populateItems() {
		adapter.clear()
		adapter.addAll(albumSelection.items)
	}

	override fun showAllSelected() {
		// Detach the listener so that changing the state does not report back to the presenter
		checkAllCheckbox.setOnCheckedChangeListener(null)
		checkAllCheckbox.isChecked = true
		checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
	}

	override fun showNoneSelected() {
		// This is the same listener swap as in showAllSelected. If the checkbox were cleared while
		// still listening, deselecting one item out of a fully selected group would fire
		// onCheckAllChanged(false), and deselectAll would then clear every item, not just that
		// one.
		checkAllCheckbox.setOnCheckedChangeListener(null)
		checkAllCheckbox.isChecked = false
		checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
	}

	override fun navigateBack() {
		activity?.onBackPressed()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// The toolbar and checkbox belong to the activity, not to this fragment's layout, so they
		// are looked up here and the checkbox is made visible. showAllSelected and
		// showNoneSelected need checkAllCheckbox set first.
		toolbar = activity!!.findViewById(R.id.toolbar)
		toolbar.findViewById<CheckBox>(R.id.selectAllCheck).showView()
		checkAllCheckbox = toolbar.findViewById<View>(R.id.selectAllCheck) as CheckBox

		checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		albumSelection = arguments!!.getParcelable(ALBUM_SELECTION_KEY)
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater?.inflate(R.menu.menu_item_selection, menu)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.items_selection_fragment, container, false)
	}

	override fun onDestroyView() {
		// The checkbox outlives this view, so its listener is dropped here; otherwise it would
		// keep calling the presenter after the view is gone.
		checkAllCheckbox.setOnCheckedChangeListener(null)
		super.onDestroyView()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Done does not apply anything here; the presenter decides what confirming means.
		// Returning true consumes the menu event.
		if (item?.itemId == R.id.done_menu) {
			presenter.confirmSelection()
			return true
		}
		return super.onOptionsItemSelected(item)
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The presenter needs the view before it can call populateItems, and that call also needs
		// the adapter created below.
		presenter.attachView(this)

		val name = requireView().findViewById<TextView>(R.id.categoryName)
		name.hideView()

		// The adapter starts empty and is filled only by populateItems.
		adapter = ItemSelectionAdapter2(activity!!, Category.MUSIC, ArrayList())
		requireView().findViewById<ListView>(R.id.itemsList).adapter = adapter
		// The clicked position is mapped back to that row's selection entry, and only its itemInfo
		// is sent, so the presenter finds the item by id.
		requireView().findViewById<ListView>(R.id.itemsList).onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
			presenter.toggleItem(adapter.getItemSelection(i).itemInfo)
		}
	}

	fun onCheckAllChanged(isChecked: Boolean) {
		if (isChecked) {
			presenter.selectAll()
		} else {
			presenter.deselectAll()
		}
	}

}
