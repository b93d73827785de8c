/*
 * Shows a category's items bundled into groups, where the user can tick whole groups or open one.
 * onCreate gets the CategoryInfo from LargeData using the sync code in the arguments and has the
 * SelectionGrouper build the group list once. onViewCreated then attaches the presenter and binds
 * an adapter that starts empty. Selection changes go to GroupSelectionPresenterImpl, which flips
 * the items' flags and calls back updateGroups to refill the adapter and ask a
 * MusicSelectionFragment target to refresh. The hosting context must implement TransferView.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferView
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.GroupSelectionAdapter2
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.SelectionListener
import javax.inject.Inject
import de.meldalio.simpleactivation.sdk.core.navigation.hideView

class GroupSelectionFragment : MvpFragment<GroupSelectionContract.GroupSelectionView, GroupSelectionPresenterImpl>(), SelectionListener, GroupSelectionContract.GroupSelectionView, SelectionRefreshable {

    companion object {

        /**
         * Arguments key under which newInstance stores the sync code that onCreate reads back.
         */
        val syncCodeKey= "asf.syncCode.key"

        /**
         * Builds the fragment with its sync code in the arguments; onCreate dereferences arguments
         * with !!, so create the fragment here rather than with the bare constructor.
         */
        fun newInstance(syncCode: Int) : Fragment {
            val isf = GroupSelectionFragment()
            isf.arguments = Bundle().apply {
                putInt(GroupSelectionFragment.syncCodeKey, syncCode)
            }
            return isf
        }

    }

    @Inject lateinit var repository: SelectionGrouper
    lateinit var sendNavigator: TransferView
    lateinit var categoryInfo: CategoryInfo
    /**
     * Built once in onCreate and afterwards only copied into the adapter again; selection changes
     * mutate the items inside these groups rather than replacing the list.
     */
    private var groupSelections: List<GroupSelection> = listOf()

    internal lateinit var adapter: GroupSelectionAdapter2


    /**
     * Receives the adapter position of the toggled group; true selects and false deselects every
     * item in that group through the presenter, which then calls updateGroups.
     */
    override fun onSelectionChanged(index: Int, newSelectionState: Boolean) {

        val groupSelection = adapter.getGroupSelection(index)
        if (newSelectionState) {
            presenter.selectGroup(groupSelection)
        } else {
            presenter.deselectGroup(groupSelection)
        }

    }

    override fun createPresenter() = GroupSelectionPresenterImpl()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host does not implement TransferView, since row clicks navigate through
        // it.
        sendNavigator = if (context is TransferView) {
            context
        } else {
            throw IllegalStateException("Must be attached to SendNavigator")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SdkApplication.getComponent().inject(this)
        // The category is handed over through LargeData, keyed by the sync code from the arguments
        val syncCode = arguments!!.getInt(GroupSelectionFragment.syncCodeKey)
        // The cast throws if nothing is stored under the sync code or the stored object is not a
        // CategoryInfo.
        categoryInfo = LargeData.get().getLargeData(syncCode) as CategoryInfo
        val category = categoryInfo.category
        groupSelections = repository.group(category, categoryInfo.itemsInfoSelection)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.groups_selection_fragment, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter.attachView(this)

        val categoryName = requireView().findViewById<TextView>(R.id.categoryName)
        categoryName.hideView()

        // Starts empty; rows appear only when updateGroups or refreshSelection copy
        // groupSelections in.
        adapter = GroupSelectionAdapter2(activity!!, categoryInfo.category, ArrayList(), this)
        val groupsList = requireView().findViewById<ListView>(R.id.groupsList)
        groupsList.adapter = adapter
        // Tapping a row opens that group through the navigator, separate from the selection
        // toggles reported to onSelectionChanged.
        groupsList.setOnItemClickListener { _, _, position, _ -> sendNavigator.showGroup(adapter.getGroupSelection(position)) }
    }

    /**
     * Needs adapter, which onViewCreated assigns. Clears and re-adds the same group objects so the
     * list redraws their changed selection state, then lets a MusicSelectionFragment target
     * refresh as well.
     */
    override fun updateGroups() {
        adapter.clear()
        adapter.addAll(groupSelections)

        val fragment = targetFragment
        if (fragment is MusicSelectionFragment) {
            fragment.onRefreshRequested()
        }
    }

    /**
     * Same refill as updateGroups, but without notifying the target fragment.
     */
    override fun refreshSelection() {
        adapter.clear()
        adapter.addAll(groupSelections)
    }

}
