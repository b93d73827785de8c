/*
 * Shows one item's image with a toolbar checkbox that selects or deselects that item. The item
 * arrives as a Parcelable argument from newInstance and is read both by createPresenter and in
 * onCreate. The presenter owns the selection flag and drives this view through the contract
 * methods. Image loading runs in onStart, and Picasso's callback reports success or failure to the
 * presenter, which picks the shown state. The checkbox belongs to the activity's toolbar, so this
 * fragment relabels it and detaches its listener whenever it sets the state itself.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import uk.co.senab.photoview.PhotoView

class ImageSelectionFragment : MvpFragment<ImageSelectionContract.ImageSelectionView, ImageSelectionPresenterImpl>(), ImageSelectionContract.ImageSelectionView {

    companion object ImageSelectionFragmentFactory {
        /**
         * Bundle key written by newInstance and read back by createPresenter and onCreate, so all
         * three must use the same value.
         */
        var ITEM_SELECTION_KEY = "isf.itemSelection.key"
        fun newInstance(itemSelection: ItemSelection) : Fragment {
            val f = ImageSelectionFragment()
            val args = Bundle()
            args.putParcelable(ITEM_SELECTION_KEY, itemSelection)
            f.arguments = args
            return f
        }
    }

    /**
     * Arguments must be non-null, so a fragment built without newInstance throws here.
     */
    override fun createPresenter() = ImageSelectionPresenterImpl(arguments!!.getParcelable(ITEM_SELECTION_KEY))

    private lateinit var imageCheckbox: CheckBox
    lateinit var itemSelection: ItemSelection

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_item_selection, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  {
        return inflater.inflate(R.layout.image_selection_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = (SdkApplication.AppComponentHolder.getComponent())

        component.inject(this)
        itemSelection = arguments!!.getParcelable(ITEM_SELECTION_KEY)
        // Without this call the options-menu callbacks below are not invoked, and the done item
        // never appears.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The checkbox lives in the activity's toolbar, not in this fragment's layout, so it is
        // looked up there and repurposed for this one image; the toolbar title is hidden while it
        // is shown.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        val selectCheck = toolbar.findViewById<CheckBox>(R.id.selectAllCheck)
        selectCheck.text = getText(R.string.select_image)
        selectCheck.showView()
        toolbar.findViewById<View>(R.id.toolbarTitle).hideView()
        imageCheckbox = toolbar.findViewById<View>(R.id.selectAllCheck) as CheckBox
        imageCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllChanged(isChecked) }
    }

    /**
     * Checked selects the item and unchecked deselects it; the presenter then echoes the flag back
     * through showChecked or showUnchecked.
     */
    fun onSelectAllChanged(checked: Boolean) {
        if (checked) {
            presenter.selectItem()
        } else {
            presenter.deselectItem()
        }
    }

    override fun onStart() {
        super.onStart()
        loadImage()
    }

    private fun loadImage() {
        // Loading runs on each start and reports its start first, so the progress state shows
        // until Picasso calls back.
        presenter.onLoadStarted()
        Picasso.with(context)
                .load(itemSelection.itemInfo.item.uri)
                .transform(BitmapResizeTransformation(2000, 2000))
                .into(requireView().findViewById<PhotoView>(R.id.imageView), object: Callback {
                    override fun onSuccess() {
                        presenter.onLoadSuccess()
                    }

                    override fun onError() {
                        presenter.onLoadError()
                    }
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The done item goes to the presenter, which calls navigateBack and leaves through the
            // activity's back handling.
            item?.itemId == R.id.done_menu -> {
                presenter.onDoneClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun showChecked() {
        // The listener is detached so that setting the state here does not report a user change
        imageCheckbox.setOnCheckedChangeListener(null)
        imageCheckbox.isChecked = true
        // Re-attaching restores user input handling, so later taps reach the presenter again.
        imageCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllChanged(isChecked) }
    }

    override fun showUnchecked() {
        // The listener is detached so that setting the state here does not report a user change
        imageCheckbox.setOnCheckedChangeListener(null)
        imageCheckbox.isChecked = false
        imageCheckbox.setOnCheckedChangeListener { _, isChecked -> onSelectAllChanged(isChecked) }
    }

    /**
     * Each of the three load states shows exactly one of image, progress and error layout and
     * hides the other two.
     */
    override fun showImage() {
        requireView().findViewById<PhotoView>(R.id.imageView).showView()
        requireView().findViewById<ProgressBar>(R.id.progress).hideView()
        requireView().findViewById<LinearLayout>(R.id.errorLayout).hideView()
    }

    override fun showProgress() {
        requireView().findViewById<PhotoView>(R.id.imageView).hideView()
        requireView().findViewById<ProgressBar>(R.id.progress).showView()
        requireView().findViewById<LinearLayout>(R.id.errorLayout).hideView()
    }

    override fun showError() {
        requireView().findViewById<PhotoView>(R.id.imageView).hideView()
        requireView().findViewById<ProgressBar>(R.id.progress).hideView()
        requireView().findViewById<LinearLayout>(R.id.errorLayout).showView()
    }

    override fun navigateBack() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        // Cancelling the pending load keeps Picasso from calling back into the presenter after the
        // view is gone, and clearing the listener stops the activity's checkbox from reaching this
        // fragment.
        Picasso.with(context).cancelRequest(requireView().findViewById<PhotoView>(R.id.imageView))
        imageCheckbox.setOnCheckedChangeListener(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter must hold this view before onStart runs loadImage, because onLoadStarted
        // calls the view at once.
        presenter.attachView(this)
        // Tapping the error layout retries the load, which returns to the progress state first.
        requireView().findViewById<LinearLayout>(R.id.errorLayout).setClickListenerSafe { loadImage() }
    }

}
