/*
 * Hosts a swipeable tutorial for one MoreInfoType. createIntent passes the type as an ordinal.
 * onCreate injects the presenter, sets up the toolbar, restores the type and the dialog flag, and
 * builds the pager and its page indicator. On each onStart, and when page 0 is selected again, the
 * presenter may call showSwipeDialog, and the swipeDialogShown flag stops it from appearing twice.
 * The flag and the type are saved in the instance state, so they survive recreation.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.MoreInfoType
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.more.view.CirclePageIndicator
import javax.inject.Inject
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showDialogFragment
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class MoreInfoTutorialActivity : CoreActivity(), MoreInfoTutorialContract.MoreInfoTutorialView {

    @Inject
    internal lateinit var presenter: MoreInfoTutorialContract.MoreInfoTutorialPresenter

    /**
     * Becomes true once the swipe dialog is shown and is kept in saved state, so after a rotation
     * the dialog is not shown again.
     */
    private var swipeDialogShown: Boolean = false
    private var infoType: Int = -1

    companion object {
        private const val MITA_STT_KEY = "mita.stt.key"
        private const val MITA_ST_KEY = "mita.st.key"

        /**
         * Only the ordinal travels in the intent; restoreState reads it back, and the page adapter
         * turns it back into the enum.
         */
        fun createIntent(context: Context, type: MoreInfoType): Intent {
            val intent = Intent(context, MoreInfoTutorialActivity::class.java)
            intent.putExtra(MITA_STT_KEY, type.ordinal)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The injected presenter is lateinit, so this must run before attachView or any onStart
        // call touches it.
        SdkApplication.get().inject(this)

        setContentView(R.layout.activity_more_info_tutorial)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // Attaching before setupPager and onStart matters, because both paths call the presenter,
        // and it calls back into this view.
        presenter.attachView(this)

        // The adapter built in setupPager takes infoType, so the state has to be restored first.
        restoreState(savedInstanceState)
        setupPager()

        val pageIndicator = findViewById<CirclePageIndicator>(R.id.moreInfoIndicator)
        pageIndicator.setViewPager(findViewById(R.id.moreInfoPager) as ViewPager)
    }

    override fun onStart() {
        super.onStart()

        presenter.onStart()
    }

    private fun restoreState(state: Bundle?) {
        // Saved state wins over the intent; for example, after a rotation with ordinal 1 saved, 1
        // is used. On a fresh start the intent extra is read, and it is -1 if absent.
        infoType = state?.let {
            swipeDialogShown = it.getBoolean(MITA_ST_KEY)
            it.getInt(MITA_STT_KEY)
        } ?: intent.getIntExtra(MITA_STT_KEY, -1)
    }

    private fun setupPager() {
        val pager = findViewById<ViewPager>(R.id.moreInfoPager)
        pager.adapter = MoreInfoPagerAdapter(this, supportFragmentManager, infoType)

        findViewById<ViewPager>(R.id.moreInfoPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Coming back to page 0 asks the presenter again, but only while the dialog has
                // not yet been shown.
                if (position == 0 && !swipeDialogShown) {
                    presenter.onStart()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun showSwipeDialog() {
        if (!swipeDialogShown) {
            showDialogFragment(SwipeDialogFragment(), "swipe_dialog")
            // Set right after the dialog is shown, so later presenter calls do nothing.
            swipeDialogShown = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both values are read back in restoreState when the activity is recreated.
        outState?.putBoolean(MITA_ST_KEY, swipeDialogShown)
        outState?.putInt(MITA_STT_KEY, infoType)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        // The up arrow enabled by showHomeAsUp closes the activity; other items return false
        // whatever super returned.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }
}
