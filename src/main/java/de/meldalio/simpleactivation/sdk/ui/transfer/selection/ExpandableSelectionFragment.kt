/*
 * Shows one category's items as an expandable list of groups, with a select-all checkbox in the
 * host toolbar, and forwards every selection to a presenter. The category is fetched by a sync
 * code passed in the arguments and is grouped once in onCreate. The adapter starts empty and is
 * filled only when the presenter calls expandSavedGroups. User actions go out as presenter calls.
 * The presenter answers through the SelectionView methods, which refresh the groups, set the
 * checkbox or close the screen.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.ExpandableSelectionAdapter
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.SelectionListener2
import javax.inject.Inject

class ExpandableSelectionFragment : MvpFragment<SelectionContract.SelectionView, SelectionContract.SelectionPresenter>(),
        SelectionListener2, SelectionContract.SelectionView {

    /**
     * Set in onCreate from the object registered under the sync code and read again in
     * onViewCreated, so onCreate must run first.
     */
    lateinit var categoryInfo: CategoryInfo
    internal lateinit var adapter: ExpandableSelectionAdapter
    @Inject lateinit var groupingRepository: SelectionGrouper
    /**
     * Computed once in onCreate and added to the adapter again on every expandSavedGroups call.
     */
    private var groupSelections: List<GroupSelection> = emptyList()

    /**
     * Maps a group position to its expanded flag and is kept across refreshes, so the states can
     * be reapplied after the adapter is refilled.
     */
    private val expandedGroups: MutableMap<Int, Boolean> = LinkedHashMap()
    /**
     * Assigned in onActivityCreated from the host toolbar; checkAllCheckbox and uncheckAllCheckbox
     * throw if they are called before that.
     */
    lateinit var checkAllCheckbox: CheckBox

    override fun createPresenter(): CategoryPresenter = CategoryPresenter()

    companion object {

        val SyncCodeKey = "csf.syncCode.key"

        // The sync code travels in the arguments bundle so that onCreate can read it back, also
        // after the fragment is recreated.
        fun newInstance(syncCode: Int): Fragment {
            val fragment = ExpandableSelectionFragment()
            val args = Bundle()
            args.putInt(SyncCodeKey, syncCode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SdkApplication.graph.inject(this)
        // The !! requires arguments, as newInstance sets them; getInt yields 0 if the key is
        // absent.
        val syncCode = arguments!!.getInt(SyncCodeKey)
        // The stored object must be a CategoryInfo, or the cast throws.
        categoryInfo = LargeData.get().getLargeData(syncCode) as CategoryInfo
        groupSelections = groupingRepository.group(categoryInfo.category, categoryInfo.itemsInfoSelection)
        presenter.loadCategory(categoryInfo)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_item_selection, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.expandable_selection_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        val categoryName = view.findViewById<TextView>(R.id.categoryName)!!
        categoryName.text = getString(categoryInfo.category.textRes)
        // Starts with an empty list; groups arrive only through expandSavedGroups.
        adapter = ExpandableSelectionAdapter(activity!!, categoryInfo.category, ArrayList(), this)
        view.findViewById<ExpandableListView>(R.id.groupsList)!!.setAdapter(adapter)
        // Returning false leaves the click unconsumed, so the list still expands or collapses the
        // group by itself.
        view.findViewById<ExpandableListView>(R.id.groupsList)!!.setOnGroupClickListener(NoopGroupClickListener)
        // Returning true marks the child click as handled once the clicked item has been passed to
        // the presenter.
        view.findViewById<ExpandableListView>(R.id.groupsList)!!.setOnChildClickListener { parent, view, groupPosition, childPosition, id ->
            presenter.selectItem(adapter.getItemSelection(groupPosition, childPosition))
            true
        }
    }

    /**
     * Adapter callback for a group's checkbox; the position is resolved to its GroupSelection
     * before the presenter sees it.
     */
    override fun onSelectionChanged(groupPosition: Int, selected: Boolean) {
        val groupSelection = adapter.getGroupSelection(groupPosition)
        if (selected) {
            presenter.selectGroup(groupSelection)
        } else {
            presenter.deselectGroup(groupSelection)
        }
    }

    fun onCheckAllToggled(checked: Boolean) {
        if (checked) {
            presenter.onCheckAllSelected()
        } else {
            presenter.onCheckAllDeselected()
        }
    }

    override fun expandSavedGroups() {
        // Remember the expanded groups so they are expanded again after the groups are reloaded
        val count = adapter.groupCount - 1
        if(count >=0 ) {
            for (i in 0..count) {
                expandedGroups[i] = view!!.findViewById<ExpandableListView>(R.id.groupsList)!!.isGroupExpanded(i)
            }
        }

        // The states must be read before clearing, because afterwards the positions refer to the
        // refilled list.
        adapter.clearGroups()
        adapter.addGroups(groupSelections)
        // Only positions recorded as expanded are opened again.
        expandedGroups.entries.forEach { (randomId, expanded) ->
            if (expanded)
                view!!.findViewById<ExpandableListView>(R.id.groupsList)!!.expandGroup(randomId)
        }
    }

    override fun checkAllCheckbox() {
        // Detaching the listener first keeps this programmatic change from calling
        // onCheckAllToggled and echoing back to the presenter.
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = true
        checkAllCheckbox.setOnCheckedChangeListener({ v, isChecked -> onCheckAllToggled(isChecked) })
    }

    override fun uncheckAllCheckbox() {
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = false
        // Same detach, set and reattach order as in checkAllCheckbox.
        checkAllCheckbox.setOnCheckedChangeListener { v, isChecked -> onCheckAllToggled(isChecked) }
    }

    override fun closeScreen() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        // The checkbox lives in the activity's toolbar and outlives this view, so its listener is
        // removed to stop calls into a fragment that has no view.
        checkAllCheckbox.setOnCheckedChangeListener(null)
        super.onDestroyView()
    }

    /**
     * Swaps the toolbar title for the select-all checkbox and hides the up arrow; the checkbox is
     * wired here because it belongs to the activity, not to this fragment's layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<CheckBox>(R.id.selectAllCheck).showView()
        toolbar.findViewById<TextView>(R.id.toolbarTitle).hideView()
        (activity as AppCompatActivity).hideHomeAsUp()
        checkAllCheckbox = toolbar.findViewById(R.id.selectAllCheck)
        checkAllCheckbox.setOnCheckedChangeListener { v, isChecked -> onCheckAllToggled(isChecked) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the done item is handled here; any other item goes to the default handling.
        if (item != null && item.itemId == R.id.done_menu) {
            presenter.onDoneSelected()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
