/*
 * Shows a category's items in an indexed, fast-scrolling list where tapping an item hands it to
 * the presenter. onCreate gets the CategoryInfo from LargeData through the sync code argument and
 * passes it to loadCategory before any view exists. onViewCreated then attaches the presenter and
 * binds an adapter that starts empty. updateItems and refreshSelection both refill the adapter
 * from categoryInfo.itemsInfoSelection, and updateItems also asks a MusicSelectionFragment target
 * to refresh.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.adapter.IndexSelectionAdapter
import de.meldalio.simpleactivation.sdk.ui.transfer.view.IndexableListView

class IndexSelectionFragment : MvpFragment<IndexSelectionContract.IndexSelectionView, ItemSelectionPresenter>(), IndexSelectionContract.IndexSelectionView,SelectionRefreshable {

    companion object {
        val syncCodeKey= "isf.syncCode.key"

        fun newInstance(syncCode: Int) : Fragment {
            val isf = IndexSelectionFragment()
            // onCreate reads this back through arguments!!, so the fragment must be created here.
            isf.arguments = Bundle().apply {
                putInt(IndexSelectionFragment.syncCodeKey, syncCode)
            }
            return isf
        }
    }


    lateinit var adapter: IndexSelectionAdapter
    lateinit var categoryInfo: CategoryInfo

    override fun createPresenter() = ItemSelectionPresenter()


    /**
     * Needs adapter, which onViewCreated assigns. Re-adds the category's item list so the rows
     * show its current selection state, then refreshes a MusicSelectionFragment target.
     */
    override fun updateItems() {
        adapter.clear()
        adapter.addAll(categoryInfo.itemsInfoSelection)

        val fragment = targetFragment
        if (fragment is MusicSelectionFragment) {
            fragment.onRefreshRequested()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The category is handed over through LargeData, keyed by the sync code from the arguments
        val syncCode = arguments!!.getInt(IndexSelectionFragment.syncCodeKey)
        categoryInfo = LargeData.get().getLargeData(syncCode) as CategoryInfo

        // Runs in onCreate, before attachView is called in onViewCreated.
        presenter.loadCategory(categoryInfo)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.index_selection_fragment, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        presenter.attachView(this)



        adapter = IndexSelectionAdapter(context!!, categoryInfo.category, ArrayList())
        val indexListView = requireView().findViewById<IndexableListView>(R.id.indexedItemsList)
        indexListView.adapter = adapter
        indexListView.isFastScrollEnabled = true


        // Passes the tapped row's ItemInfo to the presenter rather than changing the row here.
        indexListView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItemSelection(position)
            presenter.selectItem(item.itemInfo)
        }




    }

    /**
     * Same refill as updateItems, but without notifying the target fragment.
     */
    override fun refreshSelection() {
        adapter.clear()
        adapter.addAll(categoryInfo.itemsInfoSelection)
    }

}
