/*
 * Shows a checkable list of the items in one category and leaves all selection state to a
 * presenter. onCreate loads the category from LargeData with the integer code stored in the
 * arguments and hands it to the presenter. onViewCreated attaches this view and builds the
 * adapter. After that, list taps, the select-all checkbox in the host activity's toolbar and the
 * done menu item become presenter calls. The presenter answers through showItems, checkAll,
 * uncheckAll and goBack.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.ItemSelectionAdapter2
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.SelectionContract2.SelectionPresenter
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.SelectionContract2.SelectionView

import java.util.ArrayList
import de.meldalio.simpleactivation.sdk.core.navigation.hideHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class ItemSelectionFragment : MvpFragment<SelectionView, SelectionPresenter>(), SelectionView {
    lateinit var checkAllCheckbox: CheckBox
    lateinit var categoryInfo: CategoryInfo
    lateinit var adapter: ItemSelectionAdapter2

    companion object {
        /**
         * This is the arguments key that newInstance writes and onCreate reads back.
         */
        private var syncCodeKey: String = "isf.syncCode.key"

        /**
         * Only the integer code goes into the arguments, not the category itself, so a recreated
         * fragment reads the same code and fetches the data from LargeData again.
         */
        fun newInstance(dialogCode: Int): Fragment {
            return ItemSelectionFragment().apply {
                arguments = Bundle().apply {
                    putInt(ItemSelectionFragment.getKeyName(), dialogCode)
                }
            }
        }

        fun getKeyName(): String {
            return syncCodeKey
        }
    }

    override fun createPresenter(): SelectionPresenter {
        return newPresenter()
    }

    fun newPresenter(): SelectionPresenterImpl {
        return SelectionPresenterImpl()
    }

    /**
     * The presenter replaces the whole list after every change, so the adapter from onViewCreated
     * must already exist.
     */
    override fun showItems(selection: List<ItemSelection>) {
        adapter.clear()
        adapter.addAll(selection)
    }

    override fun checkAll() {
        // Detach the listener so the programmatic change does not call back into the presenter
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = true
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllToggled(isChecked) }
    }

    /**
     * With the listener attached, this would call presenter.uncheckAll. With three items selected,
     * deselecting one would make the presenter call this method, and the other two would then be
     * cleared as well.
     */
    override fun uncheckAll() {
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = false
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllToggled(isChecked) }
    }

    override fun goBack() {
        activity?.onBackPressed()
    }

    /**
     * The toolbar belongs to the activity, so it is found only once the activity exists. Its title
     * is swapped for the select-all checkbox, and the home-as-up arrow is hidden.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ac = activity!!
        val toolbar = ac.findViewById<Toolbar>(R.id.toolbar)
        val checkBox: CheckBox = toolbar.findViewById(R.id.selectAllCheck)
        val title: TextView = toolbar.findViewById(R.id.toolbarTitle)
        checkBox.showView()
        title.hideView()
        (activity as AppCompatActivity).hideHomeAsUp()

        // This is the same checkbox as checkBox above. It is kept in a field so that checkAll,
        // uncheckAll and onDestroyView can reach it.
        checkAllCheckbox = toolbar.findViewById(R.id.selectAllCheck)
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked ->
            onCheckAllToggled(
                isChecked
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This requires arguments, which newInstance sets. The cast throws if the object stored
        // under the code is not a CategoryInfo.
        val bundle = arguments!!
        val syncCode = bundle.getInt(syncCodeKey)
        val data = LargeData.get()
        categoryInfo = data.getLargeData(syncCode) as CategoryInfo
        // The presenter needs the category before any toggle or view update reads it.
        presenter.setCategoryInfo(categoryInfo)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_item_selection, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.items_selection_fragment, container, false)
        return view
    }

    /**
     * The checkbox outlives this view, so its listener is removed to stop it calling into a
     * fragment whose view is gone.
     */
    override fun onDestroyView() {
        checkAllCheckbox.setOnCheckedChangeListener(null)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The fragment does not pop itself here; the presenter calls back into goBack.
        return if (item?.itemId == R.id.done_menu) {
            presenter.goBack()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // This runs on every stop and depends on the adapter built in onViewCreated.
        adapter.clearCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before the adapter exists, so a presenter update that arrived
        // before the adapter line below would fail on the uninitialized adapter field.
        presenter.attachView(this)
        val textView: TextView = requireView().findViewById(R.id.categoryName)
        textView.setText(getString(categoryInfo.category.textRes))

        adapter =
            ItemSelectionAdapter2(activity!!, categoryInfo.category, ArrayList())
        val listView = requireView().findViewById<ListView>(R.id.itemsList)
        listView.setAdapter(adapter)
        listView.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    // The tapped position selects the adapter entry, and the presenter then finds
                    // the matching entry in its own list by item id.
                    val item = adapter.getItemSelection(i)
                    presenter.toggleItem(item.itemInfo)
                }
            }
    }

    /**
     * This is called only for changes the user makes; programmatic changes run with the listener
     * detached.
     */
    fun onCheckAllToggled(isChecked: Boolean) {
        if (isChecked) {
            presenter.checkAll()
        } else {
            presenter.uncheckAll()
        }
    }
}
