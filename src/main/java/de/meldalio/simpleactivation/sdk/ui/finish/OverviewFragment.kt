/*
 * Shows one category's items in a list and forwards taps to a presenter taken from the SDK graph.
 * newInstance puts the category info into the arguments, and onCreate reads it back. onViewCreated
 * then attaches the presenter, builds the adapter and wires the click listener. Later,
 * showCategory refreshes the adapter when the presenter pushes data for the same category.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract.OverviewPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract.OverviewView
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource

class OverviewFragment : MvpFragment<OverviewContract.OverviewView, OverviewPresenter>(), OverviewView {

    override fun showCategory(infoCat: CategoryInfo) {
        // Only data for the category this fragment was opened with is taken. For example, an APPS
        // update reaching a fragment opened for VIDEOS is ignored.
        if (infoCat.category == categoryInfo.category) {
            categoryInfo = infoCat
            // The list is cleared and refilled rather than merged, so items missing from the new
            // info disappear; this needs adapter, which exists only after onViewCreated.
            adapter.clear()
            adapter.addAll(categoryInfo.itemsInfoSelection)
            adapter.notifyDataSetChanged()
        }
    }

    override fun createPresenter(): OverviewPresenter {
        return SdkApplication.getGraph().overviewPresenter()
    }

    override fun setTitle(titleRes: Int) {
        // Fails if the fragment has no host or the host is not an AppCompatActivity.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setToolbarTitle(titleRes)
    }

    override fun showErrorMessage(messageRes: Int) {
        val activity = activity
        // With no attached activity the message is dropped without a toast.
        if (activity != null) {
            activity.showToastResource(messageRes)
        }
    }

    /**
     * Created in onViewCreated; showCategory and onStop use it, so they must not run before the
     * view exists.
     */
    internal lateinit var adapter: OverviewItemsAdapter

    /**
     * Set from the arguments in onCreate and replaced by showCategory; its category decides which
     * updates are accepted.
     */
    lateinit var categoryInfo: CategoryInfo


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Arguments must have been set, as newInstance does; a fragment built another way fails
        // here on the non-null assertion.
        categoryInfo = args!!.getParcelable(CATEGORY_INFO_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.showHomeAsUp()
        return inflater.inflate(R.layout.items_overview_fragment, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // Releases cached images each time the fragment stops.
        adapter.clearImageCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter gets the view before the list is built, so the title set in attachView is
        // applied here.
        presenter.attachView(this)
        val categoryName: TextView = requireView().findViewById(R.id.categoryName)
        categoryName.setText(getString(categoryInfo.category.textRes))
        // The adapter is seeded with the argument's items, so the list shows them before any
        // presenter update.
        adapter = OverviewItemsAdapter(activity!!, categoryInfo.category, categoryInfo.itemsInfoSelection)
        val itemsList: ListView = requireView().findViewById(R.id.itemsList)
        itemsList.setAdapter(adapter)
        // Each tap passes the adapter item at that position and the fragment's own category, which
        // the presenter uses to choose the action.
        itemsList.setOnItemClickListener{parent, view, position, id ->
            presenter.onItemSelected(adapter.getItem(position),categoryInfo.category)
        }
    }

    companion object {
        /**
         * newInstance stores the category info under this key and onCreate reads it back.
         */
        private val CATEGORY_INFO_KEY = "oif.currentCategoryInfo.key"
        fun getArgumentKey(): String {
            return CATEGORY_INFO_KEY
        }

        /**
         * Packs the category info into a fresh arguments bundle, so it is kept across fragment
         * recreation and read in onCreate.
         */
        fun newInstance(categoryInfo: CategoryInfo): Fragment {
            val fragment = OverviewFragment()
            val args = Bundle()
            args.putParcelable(getArgumentKey(), categoryInfo)
            fragment.arguments = args
            return fragment
        }
    }
}
