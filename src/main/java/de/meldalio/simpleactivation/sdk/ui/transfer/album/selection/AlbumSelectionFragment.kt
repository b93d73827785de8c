/*
 * Runs a selection screen with two lists: albums built by grouping one category's items, and the
 * items of the chosen album, plus a select-all checkbox in the host toolbar. Clicks and checkbox
 * changes go to the presenter, which answers through the View callbacks. Setup order matters:
 * onCreate loads and groups the category, onActivityCreated wires the toolbar, and onViewCreated
 * attaches the view and builds both adapters. onStart then selects the album at selectedAlbum,
 * which survives recreation through the saved state.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.CheckBox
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
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferView
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.GroupSelectionAdapter
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.ItemSelectionAdapter
import kotlinx.android.synthetic.main.gallery_layout.*
import javax.inject.Inject

class AlbumSelectionFragment : MvpFragment<AlbumSelectionContract.View,
        AlbumSelectionContract.Presenter>(),
        AlbumSelectionListener, AlbumSelectionContract.View {

    @Inject
    lateinit var groupingRepository: SelectionGrouper
    lateinit var categoryInfo: CategoryInfo
    lateinit var checkAllCheckbox: CheckBox
    lateinit var albumItemsSelectionAdapter: ItemSelectionAdapter
    lateinit var albumAdapter: GroupSelectionAdapter
    lateinit var sendNavigator: TransferView
    /**
     * Index into albums of the album being shown; it is restored in onCreate and saved under the
     * same key, and must be a valid index when onStart runs.
     */
    private var selectedAlbum = 0
    /**
     * Stays empty until onCreate groups the category; refreshAdapters redraws the album list from
     * it.
     */
    private var albums = listOf<GroupSelection>()

    override fun onAlbumChecked(album: GroupSelection,
            isChecked: Boolean,
            position: Int) {
        // The presenter gets the new check state, and the row at position also becomes the list's
        // checked row.
        presenter.setAlbumChecked(album, isChecked)
        albumList.setItemChecked(position, true)
    }

    override fun updateItems(data: List<ItemSelection>, selectedId: Long) {
        // The selected id is set first, then the item list is cleared and refilled with the new
        // data.
        albumItemsSelectionAdapter.setSelectedId(selectedId)
        albumItemsSelectionAdapter.clear()
        albumItemsSelectionAdapter.addItems(data)
    }

    /**
     * Called only from the toolbar checkbox listener; checkAllItems and uncheckAllItems detach it,
     * so their own changes do not come back here.
     */
    fun onCheckAllChanged(checked: Boolean) {
        if (checked) {
            presenter.selectAll()
        } else {
            presenter.deselectAll()
        }
    }

    override fun createPresenter(): AlbumSelectionContract.Presenter {
        return CategorySelectionPresenter()
    }

    override fun setSelectedAlbum(position: Int) {
        selectedAlbum = position
        albumList.setItemChecked(position, true)
    }

    /**
     * The album adapter is rebuilt from albums, while the item adapter keeps its data and is only
     * told to redraw.
     */
    override fun refreshAdapters() {
        albumAdapter.clear()
        albumAdapter.addGroups(albums)
        albumItemsSelectionAdapter.notifyDataSetChanged()
    }

    override fun checkAllItems() {
        // Detach the listener so that changing the state here does not notify the presenter
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = true
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
    }

    override fun uncheckAllItems() {
        // Same detach, set and reattach order as checkAllItems, so the presenter is not called
        // back.
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = false
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
    }

    override fun navigateBack() {
        activity?.onBackPressed()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The toolbar belongs to the host activity, so its select-all checkbox is shown and
        // labelled here and the title view is hidden.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)

        val selectCheck = toolbar.findViewById<CheckBox>(R.id.selectAllCheck)
        selectCheck.text = getText(R.string.select_all)
        selectCheck.showView()
        toolbar.findViewById<TextView>(R.id.toolbarTitle).hideView()

        (activity as AppCompatActivity).hideHomeAsUp()
        // checkAllCheckbox is lateinit and is first set here, so checkAllItems and uncheckAllItems
        // need this step to have run.
        checkAllCheckbox = toolbar.findViewById<android.view.View>(R.id.selectAllCheck) as CheckBox
        checkAllCheckbox.setOnCheckedChangeListener { _, isChecked -> onCheckAllChanged(isChecked) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement TransferView, because sendNavigator is used for the image
        // long-click.
        if (context !is TransferView) {
            throw IllegalStateException("Must be attached to SendNavigator")
        }
        sendNavigator = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come first because groupingRepository is used a few lines below.
        SdkApplication.graph.inject(this)
        // The key matches the one newInstance writes, and the code is used to look up the
        // CategoryInfo held in LargeData.
        val categoryCode = arguments!!.getInt("gsf.syncCode.key")
        if (savedInstanceState != null) {
            selectedAlbum = savedInstanceState.getInt("gsf.selectedAlbum.key")
        }
        categoryInfo = LargeData.get().getLargeData(categoryCode) as CategoryInfo
        presenter.showCategory(categoryInfo)
        // The presenter already has the category from showCategory; the album list is grouped here
        // from its item selections.
        albums = groupingRepository.group(categoryInfo.category, categoryInfo.itemsInfoSelection)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_item_selection, menu)
    }

    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): android.view.View {
        return inflater.inflate(R.layout.gallery_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null) {
            // Only the done entry is handled here; any other item goes to the superclass.
            if (item.itemId == R.id.done_menu) {
                presenter.confirmSelection()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("gsf.selectedAlbum.key", selectedAlbum)
    }

    override fun onStart() {
        super.onStart()
        // The album is selected again on every start so the presenter pushes its items, which
        // needs at least one album.
        presenter.selectAlbum(albums[selectedAlbum], selectedAlbum)
    }

    override fun onStop() {
        super.onStop()
        albumAdapter.clearCache()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        // The item adapter starts empty with selected id -1, and updateItems fills it after the
        // presenter picks an album.
        albumItemsSelectionAdapter = ItemSelectionAdapter(activity!!, categoryInfo.category, ArrayList(), this, -1L)
        itemsList.adapter = albumItemsSelectionAdapter

        itemsList.setOnItemClickListener { _, _, position, _ -> presenter.selectItem(albumItemsSelectionAdapter.getItemSelection(position)) }

        // Long-click preview through sendNavigator is wired only for the IMAGES category.
        if (categoryInfo.category == Category.IMAGES) {
            itemsList.setOnItemLongClickListener { _, _, position, _ ->
                val itemSelection = albumItemsSelectionAdapter.getItemSelection(position)
                sendNavigator.showItems(itemSelection)
                true
            }
        }

        albumAdapter = GroupSelectionAdapter(activity!!, categoryInfo.category, ArrayList(), this)
        albumList.adapter = albumAdapter

        // Clicking an album passes the group and its position, so the presenter can show its items
        // and move the highlight.
        albumList.setOnItemClickListener { _, _, position, _ -> presenter.selectAlbum(albumAdapter.getGroup(position), position) }
    }

    companion object {

        /**
         * The category code goes into the arguments bundle under the key onCreate reads, so it
         * survives fragment recreation.
         */
        fun newInstance(categoryCode: Int): Fragment {
            val fragment = AlbumSelectionFragment()
            val args = Bundle()
            args.putInt("gsf.syncCode.key", categoryCode)
            fragment.setArguments(args)
            return fragment
        }
    }
}
