/*
 * Hosts a two-tab pager for one music category, with albums at position 0 and an alphabetical
 * index at position 1, plus a check-all box in the activity toolbar. onCreate fetches the
 * CategoryInfo for the index passed to newInstance and hands it to the presenter. onViewCreated
 * wires the pager and tabs, and onActivityCreated takes over the toolbar checkbox. Toggling the
 * box calls selectAll or deselectAll, after which the presenter has each live page redraw through
 * refreshCheckAll and sets the box through showAllChecked or showNoneChecked.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.tabs.TabLayout
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.hideHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.CategorySelectionContract.CategoryPresenter
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.CategorySelectionContract.CategoryView
import java.lang.ref.WeakReference

class MusicSelectionFragment : MvpFragment<CategoryView, CategoryPresenter>(), CategoryView {

    companion object SelectionFragment {
        private var argKey = "mtf.syncCode.key"

        /**
         * Stores the category index under argKey and onCreate reads it back, so building the
         * fragment without this method makes onCreate throw on the null arguments.
         */
        fun newInstance(index: Int): Fragment {
            val fragment =
                MusicSelectionFragment()
            val args = Bundle()
            args.putInt(getArgKey(), index)
            fragment.arguments = args
            return fragment
        }


        fun getArgKey(): String {
            return argKey
        }

        /**
         * Also drives getCount, so it must match the two entries of SECTION_TITLES that
         * getPageTitle indexes by position.
         */
        private var tabCount = 2
        fun getTabCount(): Int {
            return tabCount
        }

        private val albumPosition = 0
        private val indexPosition = 1

        fun getAlbumPosition(): Int {
            return albumPosition
        }
    }


    private var categoryIndex = -1
    lateinit var categoryInfo: CategoryInfo
    lateinit var viewPager: androidx.viewpager.widget.ViewPager
    lateinit var tabLayout: TabLayout
    lateinit var adapter: SectionsPagerAdapter
    lateinit var checkAllCheckbox: CheckBox
    /**
     * Maps each position to its live page; instantiateItem fills it and destroyItem empties it.
     * Weak references let a page be collected even while its entry lingers, so lookups may return
     * null.
     */
    private val pageFragments = java.util.HashMap<Int, WeakReference<Fragment>>()
    /**
     * Kept so onDestroyView can unregister the listener from the activity-owned tab layout.
     */
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null


    class SectionsPagerAdapter(
        private val context: Context,
        fragmentManager: androidx.fragment.app.FragmentManager,
        private val categoryIndex: Int,
        private val pages: HashMap<Int, WeakReference<Fragment>>

    ) : FragmentStatePagerAdapter(fragmentManager) {


        companion object SectionsPagerCompanion {
            private var SECTION_TITLES = arrayListOf<Int>(
                R.string.tab_music_albums,
                R.string.tab_music_alphabetically
            )
        }


        fun getFragmentAt(index:Int):Fragment? = pages.get(index)?.get()

        /**
         * Drops the entry so refreshCheckAll no longer reaches a destroyed page.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
            pages.remove(position)
        }


        /**
         * Position 0 gets the album page and every other position gets the index page, both for
         * the same category.
         */
        override fun getItem(position: Int): Fragment {

            return if (position == MusicSelectionFragment.getAlbumPosition()) { //display albums first

                AlbumSelectionFragment.newInstance(categoryIndex)
            } else {

                val fragment = IndexSelectionFragment.newInstance(categoryIndex)

                fragment

            }
        }


        override fun getCount(): Int {
            return MusicSelectionFragment.getTabCount()
        }


        override fun getPageTitle(position: Int): CharSequence {
            return context.getString((SECTION_TITLES[position]))
        }


        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = (super.instantiateItem(container, position) as Fragment)
            if (position == MusicSelectionFragment.getAlbumPosition()) {
                (fragment as AlbumSelectionFragment)

            } else {
                (fragment as IndexSelectionFragment)


            }


            // Recorded on every call, including when the state adapter returns a fragment the
            // fragment manager already holds, so restored pages are tracked too.
            pages.put(position, WeakReference(fragment))
            return fragment
        }


    }

    override fun createPresenter(): CategorySelectionPresenter {
        return CategorySelectionPresenter()
    }

    fun onCheckAllChanged(checkAll: Boolean) {
        if (checkAll) {
            presenter.selectAll()
        } else {
            presenter.deselectAll()
        }
    }

    /**
     * The listener is removed while setting the state so the programmatic change does not reach
     * onCheckAllChanged and start another selectAll or deselectAll round; it is restored
     * afterwards.
     */
    override fun showAllChecked() {
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = true
        checkAllCheckbox.setOnCheckedChangeListener { _, checkAll -> onCheckAllChanged(checkAll) }
    }

    override fun showNoneChecked() {
        checkAllCheckbox.setOnCheckedChangeListener(null)
        checkAllCheckbox.isChecked = false
        checkAllCheckbox.setOnCheckedChangeListener { _, checkAll -> onCheckAllChanged(checkAll) }
    }

    fun onRefreshRequested() {
        presenter.refreshView()
    }


    /**
     * Walks positions 0 to count-1, here 0 and 1. Positions with no live page yield null, and the
     * is check skips them along with pages that do not implement SelectionRefreshable.
     */
    override fun refreshCheckAll() {
        (0..(adapter.count - 1)).map { adapter.getFragmentAt(it) }
            .forEach { if (it is SelectionRefreshable) it.refreshSelection() }
    }

    override fun navigateBack() {
        activity?.onBackPressed()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The toolbar, pager and tabs belong to the activity layout, not to this fragment's
        // inflated view, which is why they are looked up through activity.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<CheckBox>(R.id.selectAllCheck).showView()
        toolbar.findViewById<TextView>(R.id.toolbarTitle).hideView()
        (activity as AppCompatActivity).hideHomeAsUp()


        // Assigned here, after onViewCreated, so any presenter call that reaches showAllChecked or
        // showNoneChecked must come after this point or the lateinit access throws.
        checkAllCheckbox = toolbar.findViewById(R.id.selectAllCheck)
        checkAllCheckbox.setOnCheckedChangeListener { _, checkAll -> onCheckAllChanged(checkAll) }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        categoryIndex = arguments!!.getInt(argKey)
        categoryInfo = LargeData.get().getLargeData(categoryIndex) as CategoryInfo

        // Passed before the view is attached so the presenter's refreshView, which reads the
        // category, can run once the view exists.
        presenter.setCategory(categoryInfo)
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
        return inflater.inflate(R.layout.music_tab_fragment, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Without this step the listener would stay on the activity's tab layout after this view
        // is gone and keep calling into this fragment's presenter and pager.
        tabSelectedListener?.let { tabLayout.removeOnTabSelectedListener(it) }
        tabSelectedListener = null

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return if (item?.itemId == R.id.done_menu) {
            presenter.onDoneClicked()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        // Attached before the adapter is built, so a presenter refresh arriving before this method
        // finishes would hit the uninitialized adapter.
        presenter.attachView(this)

        adapter = SectionsPagerAdapter(context!!, childFragmentManager, categoryIndex,pageFragments)
        viewPager = activity!!.findViewById(R.id.viewPager)
        viewPager.adapter = adapter

        // TabLayout
        tabLayout = activity!!.findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            // Keeps the pager in step with the tab and lets the presenter refresh the pages and
            // the check-all box.
            override fun onTabSelected(tab: TabLayout.Tab?) {


                val index = tab?.position as Int
                viewPager.currentItem = index
                presenter.onTabSelected(index)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        }
        tabSelectedListener = listener
        tabLayout.addOnTabSelectedListener(listener)


    }


}
