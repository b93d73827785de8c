/*
 * Shows one page of a tutorial, picked by a MoreInfoType ordinal and a page position. newInstance
 * stores both values in the fragment arguments, and onCreate reads them back. In onViewCreated the
 * presenter is attached, and it answers by calling showTitle, which sets the host activity's
 * toolbar title. bindPage then reads the title, text and picture at the position from the type's
 * resource arrays and puts them into the layout.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.MoreInfoType
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle

class MoreInfoPageFragment : MvpFragment<MoreInfoPageContract.MoreInfoPageView, MoreInfoPageContract.MoreInfoPagePresenter>(), MoreInfoPageContract.MoreInfoPageView {

    /**
     * Index into the type's title, text and picture arrays; it is 0 until onCreate reads it from
     * the arguments.
     */
    private var position: Int = 0
    /**
     * MoreInfoType ordinal, used with values()[infoType], so it must lie in the enum's range by
     * the time onViewCreated runs.
     */
    private var infoType: Int = -1

    companion object {
        private const val MITF_POSITION_KEY = "mitf.position.key"
        private const val MITF_TT_KEY = "mitf.tt.key"

        /**
         * Keeping both values in arguments rather than fields lets them survive when the framework
         * recreates the fragment; onCreate requires these arguments.
         */
        fun newInstance(position: Int, infoType: Int): Fragment {
            val fragment = MoreInfoPageFragment()
            val args = Bundle()
            args.putInt(MITF_POSITION_KEY, position)
            args.putInt(MITF_TT_KEY, infoType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun createPresenter(): MoreInfoPageContract.MoreInfoPagePresenter = SdkApplication.get().moreInfoPagePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments!! calls throw if the fragment was built without newInstance; a missing key
        // reads as 0.
        position = arguments!!.getInt(MITF_POSITION_KEY)
        infoType = arguments!!.getInt(MITF_TT_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_info_tutorial_page, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Attaching makes the presenter call showTitle, so the toolbar title is set before the
        // page content is bound.
        presenter.attachView(this)

        bindPage(MoreInfoType.values()[infoType])
    }

    private fun bindPage(type: MoreInfoType) {
        // The title, text and picture arrays each need at least nrOfPages entries, since
        // position goes up to that count minus one.
        view!!.findViewById<TextView>(R.id.moreInfoTitle).text = resources.getStringArray(type.moreInfoTitlesId)[position]
        view!!.findViewById<TextView>(R.id.moreInfoText).text = resources.getStringArray(type.moreInfoTextsId)[position]

        // A typed array is needed because the picture array holds drawable references;
        // getResourceId gives -1 if the entry is missing, and the id is read before recycle
        // releases the array.
        val pictures = resources.obtainTypedArray(type.moreInfoPicturesId)

        val resourceId = pictures.getResourceId(position, -1)
        pictures.recycle()

        view!!.findViewById<ImageView>(R.id.moreInfoImage).layoutParams = createImageLayoutParams(resourceId)
        view!!.findViewById<ImageView>(R.id.moreInfoImage).setImageResource(resourceId)
    }

    private fun createImageLayoutParams(resourceId: Int): FrameLayout.LayoutParams {
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // For example, an id equal to more_info_bkp_3 yields Gravity.END; any other id, including
        // -1, yields Gravity.CENTER.
        layoutParams.gravity = when (arrayOf(R.drawable.more_info_bkp_3, R.drawable.more_info_bkp_4).contains(resourceId)) {
            true -> Gravity.END
            false -> Gravity.CENTER
        }
        return layoutParams
    }

    /**
     * The presenter calls this on attach; if the host is not an AppCompatActivity, or there is
     * none, nothing happens.
     */
    override fun showTitle(titleRes: Int) {
        (activity as? AppCompatActivity)?.let { it.setToolbarTitle(titleRes) }
    }
}
