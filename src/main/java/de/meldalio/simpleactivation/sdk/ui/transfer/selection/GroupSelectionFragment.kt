/*
 * Shows one category's item groups as a list, where tapping a row leaves only that group's items
 * selected and the done menu item goes back. onCreate takes an int key from the arguments, loads
 * the CategoryInfo stored under it in LargeData, and groups its item selections with the injected
 * SelectionGrouper into groupSelections. onViewCreated attaches this fragment to the presenter and
 * installs an empty adapter. Whenever the presenter calls refreshAdapter, the adapter is refilled
 * from groupSelections. A tap first clears every flag in groupSelections, then the presenter marks
 * the tapped group and asks for a refresh.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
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
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.GroupSelectionAdapter2
import javax.inject.Inject

class GroupSelectionFragment : MvpFragment<GroupSelectionContract.View, GroupSelectionPresenter>(), GroupSelectionContract.View {
    @Inject
    lateinit var groupingRepository: SelectionGrouper

    lateinit var categoryInfo: CategoryInfo
    internal lateinit var adapter: GroupSelectionAdapter2

    /**
     * Stays empty until onCreate runs the grouping, so a refresh before that shows no rows.
     */
    private var groupSelections = emptyList<GroupSelection>()

    override fun createPresenter(): GroupSelectionPresenter {
        return GroupSelectionPresenter()
    }

    override fun refreshAdapter() {
        // Clearing before addAll replaces the rows instead of appending, so repeated refreshes
        // never duplicate groups.
        adapter.clear()
        adapter.addAll(groupSelections)
    }

    override fun navigateBack() {
        activity?.onBackPressed()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The toolbar belongs to the host activity and must contain these ids. This screen hides
        // the select-all check and shows the title instead. activity!! throws if the fragment is
        // detached.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        val checkAllIcon = toolbar.findViewById<View>(R.id.selectAllCheck)
        checkAllIcon.hideView()

        val toolbarTitle = toolbar.findViewById<View>(R.id.toolbarTitle)
        toolbarTitle.showView()

        (activity as AppCompatActivity).hideHomeAsUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SdkApplication.get().inject(this)
        // Throws if the fragment was built without arguments. Bundle.getInt returns 0 for a
        // missing key, and the cast below throws if the stored object is not a CategoryInfo.
        val categoryInfoKey = arguments!!.getInt(ARGUMENT_KEY)
        categoryInfo = LargeData.get().getLargeData(categoryInfoKey) as CategoryInfo
        val category = categoryInfo.category
        groupSelections = groupingRepository.group(category, categoryInfo.itemsInfoSelection)
        // Without this, onCreateOptionsMenu is not called and the done item never appears.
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
        return inflater.inflate(R.layout.groups_selection_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Done goes through the presenter, which calls navigateBack and so the activity's
        // onBackPressed.
        if (item?.itemId == R.id.done_menu) {
            (presenter as GroupSelectionContract.Presenter).confirmSelection()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (presenter as GroupSelectionContract.Presenter).attachView(this)

        view.findViewById<TextView>(R.id.categoryName).setText(getString(categoryInfo.category.textRes))

        // The adapter starts empty and is filled only by refreshAdapter. That call would throw
        // before this line runs, since adapter is lateinit.
        adapter = GroupSelectionAdapter2(activity!!, categoryInfo.category, ArrayList())
        val groupsList = view.findViewById<ListView>(R.id.groupsList)
        groupsList.adapter = adapter
        groupsList.onItemClickListener =
            OnItemClickListener { _, _, position, _ ->
                // only the clicked group stays selected
                clearAllSelections()
                (presenter as GroupSelectionContract.Presenter)
                    .selectGroup(adapter.getGroupSelection(position))
            }
    }

    /**
     * Resets every item of every group, so no earlier pick survives a new tap.
     */
    private fun clearAllSelections() {
        groupSelections
            .forEach {
                it.items.forEach {
                    it.isSelected = false
                }
            }
    }

    companion object {
        /**
         * newInstance stores the sync code under this key, and onCreate reads it back to look up
         * the CategoryInfo.
         */
        val ARGUMENT_KEY = "gsf.syncCode.key"
        /**
         * Creating the fragment here guarantees the arguments that onCreate needs.
         */
        fun newInstance(syncCode: Int): Fragment {
            val groupSelectionFragment = GroupSelectionFragment()

            val arguments = Bundle()
            arguments.putInt(ARGUMENT_KEY, syncCode)
            groupSelectionFragment.arguments = arguments

            return groupSelectionFragment
        }
    }
}
