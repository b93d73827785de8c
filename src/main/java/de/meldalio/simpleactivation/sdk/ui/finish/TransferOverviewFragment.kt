/*
 * Shows a list of categories with a close button and forwards both kinds of click to a presenter
 * taken from the application instance. The host activity must implement ReceiveView, which
 * receives opened categories, and must be an AppCompatActivity for the toolbar calls.
 * showCategories depends on the adapter created in onViewCreated, so it must not run before that
 * method finishes. Child views are looked up once and kept in a map that is emptied when the view
 * hierarchy is destroyed.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class TransferOverviewFragment : MvpFragment<TransferOverviewContract.TransferOverviewView, TransferOverviewContract.TransferOverviewPresenter>(), TransferOverviewContract.TransferOverviewView {

    lateinit var receiveNavigator: ReceiveView
    lateinit var adapter: TransferOverviewAdapter
    public override fun createPresenter(): TransferOverviewContract.TransferOverviewPresenter {
        return SdkApplication.instance().transferOverviewPresenter()
    }

    override fun closeApp() {
        // When the fragment is detached, activity is null and nothing happens.
        activity?.let { it.restartToHelpApp() }
    }

    override fun openCategory(categoryInfo: CategoryInfo) {
        receiveNavigator.showCategory(categoryInfo)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement ReceiveView, because openCategory relies on
        // receiveNavigator being set.
        if (context is ReceiveView) {
            receiveNavigator = context
        } else {
            throw IllegalStateException("Must be attached to ReceiveNavigator")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        val act = activity as AppCompatActivity
        act.showHomeAsUp()
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.transfer_overview_fragment, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache stops views from the destroyed hierarchy from being returned once a
        // new view is created.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter sets the toolbar title and reads its stored data here, before the button
        // and list are wired up.
        presenter.attachView(this)
        val button = findCachedView(R.id.closeAppButton) as Button
        button.setClickListenerSafe(View.OnClickListener { presenter.onCloseClicked() })
        // The adapter starts empty and is filled only by showCategories.
        adapter = TransferOverviewAdapter(context!!, arrayListOf<CategoryInfo>())
        val categoriesList = findCachedView(R.id.categoriesList) as ListView
        categoriesList.adapter = adapter
        (findCachedView(R.id.categoriesList) as ListView).onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ -> presenter.onCategoryClicked(adapter.getItem(position) as CategoryInfo) }

    }

    override fun showErrorDialog(titleRes: Int) {
        // Only sets the toolbar title to the given string resource; no dialog is shown.
        val act = activity as AppCompatActivity
        act.setToolbarTitle(titleRes)
    }

    override fun showCategories(categoryInfoList: List<CategoryInfo>) {
        // Clearing first replaces the contents, so calling this twice with the same list still
        // shows each category once.
        adapter.clear()
        adapter.addAll(categoryInfoList)
    }

    companion object {
        fun newInstance(): Fragment {
            return TransferOverviewFragment()
        }
    }

    // Child views already looked up, by id
    private var viewCache: HashMap<Int, View>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null without caching anything while the fragment has no root view.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View>()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            val rootView = getView()
            if (rootView == null) {
                return null
            }
            // findViewById yields null for an id not in the layout; that stored null fails the
            // check above, so the id is searched again on every call.
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
