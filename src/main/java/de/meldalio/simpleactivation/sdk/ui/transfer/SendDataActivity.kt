/*
 * Runs the sending side's flow in one container by swapping fragments tagged by stage (selection,
 * in progress, finished, cancelled). showCategory picks a picker fragment by category and hands it
 * the data only as an id stored in LargeData. While the activity is started, bus events move it to
 * the progress, finish or cancel screen; an error instead stops SendDataService and restarts
 * setup. Back and the home arrow call the top fragment's cancel() during selection or transfer,
 * and after a finish or cancel they reset the app manager and leave for the help app. The four
 * tags are the shared key that links back-stack entry names to fragment lookups.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferError
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferProgress
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishFragment
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.ItemSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.MusicSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ItemSelectionFragment as DefaultSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment
import javax.inject.Inject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Activity is used to setup the selection of categories and items for a setup process, then
 * triggering a transfer as necessary. Finally, a progress is shown once a transfer process is to be started.
 */
class SendDataActivity : CoreActivity(), TransferView {

    /**
     * Filled by SdkApplication.graph.inject in onCreate, so it must not be read before that call
     * or the lateinit access throws.
     */
    @Inject
    lateinit var bus: EventBus
    @Inject
    lateinit var appManager: AppManager

    /**
     * Lives from onStart to onStop, so bus events reach this screen only while it is visible; each
     * onStart replaces it.
     */
    private var busSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before any use of bus or appManager, including the later onStart.
        SdkApplication.graph.inject(this)
        setContentView(R.layout.send_data_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // Only on first creation: after recreation the fragment manager restores the back stack,
        // and adding again would put a second selection screen on top.
        if (savedInstanceState == null) {
            // onBackPressed relies on this tag being both the back-stack entry name and the
            // fragment tag.
            addFragment(R.id.container, DataSelectFragment(), true, selectionTag)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // True only when the new intent carries the interruption flag; the default is false.
        val fromInterruption = intent?.getBooleanExtra("transfer.interrupted.key", false) as Boolean
        if (fromInterruption) {
            // Only the top entry is checked, so a running transfer is cancelled only when its
            // progress screen is the one showing.
            val lastEntryIndex = supportFragmentManager.backStackEntryCount - 1
            val lastEntry = supportFragmentManager.getBackStackEntryAt(lastEntryIndex)
            if (lastEntry.name == inProgressTag) {
                val currentFragment =
                    supportFragmentManager.findFragmentByTag(inProgressTag) as TransferCancelInteractionListener
                currentFragment.cancel()
            }
        }
    }

    /**
     * Replaces unconditionally, whereas showProgress first checks for an existing progress
     * fragment before adding the same screen.
     */
    override fun showSendSelection() {
        replaceFragment(R.id.container, TransferFragment.newInstance(DeviceMode.SEND), true, inProgressTag)
    }

    override fun onBackPressed() {
        // With an empty back stack none of the stage rules apply and default back handling runs.
        if (supportFragmentManager.backStackEntryCount != 0) {
            val lastEntryIndex = supportFragmentManager.backStackEntryCount - 1
            val lastEntry = supportFragmentManager.getBackStackEntryAt(lastEntryIndex)
            if (lastEntry.name == selectionTag) {
                val currentFragment =
                    supportFragmentManager.findFragmentByTag(selectionTag) as TransferCancelInteractionListener
                currentFragment.cancel()
                return
            } else if (lastEntry.name == inProgressTag) {
                val currentFragment =
                    supportFragmentManager.findFragmentByTag(inProgressTag) as TransferCancelInteractionListener
                currentFragment.cancel()
                return
            } else if (lastEntry.name == cancelledTag || lastEntry.name == finishedTag) {
                appManager.reset()
                restartToHelpApp()
                return
            }
        }

        // Reached by entries whose name matches none of the four tags, such as the untagged picker
        // screens, which then pop normally.
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The result of super is ignored: the home arrow is treated exactly as back, and any other
        // item reports false.
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun showCategory(categoryInfo: CategoryInfo) {
        // The fragment gets only the id, so it must read the CategoryInfo from LargeData. Example:
        // CONTACTS gives ExpandableSelectionFragment, VIDEOS gives AlbumSelectionFragment, and any
        // category not listed falls to DefaultSelectionFragment.
        val categoryId = LargeData.get().setLargeData(categoryInfo)
        val fragment: Fragment = when {
            categoryInfo.category == Category.CONTACTS || categoryInfo.category == Category.SETTINGS ->
                ExpandableSelectionFragment.newInstance(categoryId)
            categoryInfo.category == Category.SMS || categoryInfo.category == Category.CALL_LOG ->
                GroupSelectionFragment.newInstance(categoryId)
            categoryInfo.category == Category.MUSIC ->
                MusicSelectionFragment.newInstance(categoryId)
            categoryInfo.category == Category.IMAGES || categoryInfo.category == Category.VIDEOS ->
                AlbumSelectionFragment.newInstance(categoryId)
            else ->
                DefaultSelectionFragment.newInstance(categoryId)
        }

        // Added without a tag, so back pops it through super.onBackPressed instead of cancelling.
        replaceFragment(R.id.container, fragment, true)
    }

    override fun showGroup(groupSelection: GroupSelection) {
        // This ItemSelectionFragment comes from the itemselection package, not the
        // selection-package class imported as DefaultSelectionFragment.
        replaceFragment(R.id.container, ItemSelectionFragment.newInstance(groupSelection), true)
    }

    override fun showItems(itemSelection: ItemSelection) {
        replaceFragment(R.id.container, ImageSelectionFragment.newInstance(itemSelection), true)
    }

    override fun onStart() {
        super.onStart()
        // Events are delivered on the main thread so handleEvent can change fragments; an error is
        // only logged and ends this subscription until the next onStart.
        busSubscription = bus.events
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleEvent(it) }, { Timber.w(it, "Rx bus error !") })
        appManager.onScreenStarted()
    }

    override fun onStop() {
        super.onStop()
        // After this, events posted while the activity is stopped do not reach handleEvent.
        busSubscription?.unsubscribe()
    }

    /**
     * Dispatches on the event's type; EventAppFinished is only logged and any other type is
     * ignored.
     */
    fun handleEvent(event: Any) {
        if (event is EventTransferError) {
            // On a communication error the send service is stopped first, then the user is told
            // and sent back to setup.
            SendDataService.stop(this)
            showToastResource(R.string.communication_error)
            restartSetup()
        } else if (event is EventTransferProgress) {
            showProgress()
        } else if (event is EventTransferFinish) {
            showFinished()
        } else if (event is EventTransferCancel) {
            showCancelled()
        } else if (event is EventAppFinished) {
            Timber.d("[SendDataActivity] UI notified with finish event")
        }
    }

    private fun showProgress() {
        // Guard keeps repeated progress events from stacking duplicate TransferFragments;
        // showFinished and showCancelled use the same pattern with their own tags.
        if (supportFragmentManager.findFragmentByTag(inProgressTag) == null) {
            replaceFragment(R.id.container, TransferFragment.newInstance(DeviceMode.SEND), true, inProgressTag)
        }
    }

    private fun showFinished() {
        if (supportFragmentManager.findFragmentByTag(finishedTag) == null) {
            replaceFragment(R.id.container, SendFinishFragment(), true, finishedTag)
        }
    }

    private fun showCancelled() {
        if (supportFragmentManager.findFragmentByTag(cancelledTag) == null) {
            replaceFragment(R.id.container, CancelFragment(), true, cancelledTag)
        }
    }

    private fun restartSetup() {
        // Reset comes before the restart so setup begins from cleared app state.
        appManager.reset()
        restartActivityOfClass(SetupCommunicationFlowActivity::class.java)
    }

    /**
     * Each tag serves both as a back-stack entry name and as a fragment tag, so changing one value
     * changes both lookups.
     */
    companion object {
        private var selectionTag = "transfer_selection"
        private var inProgressTag = "transfer_in_progress"
        private var finishedTag = "transfer_finished"
        private var cancelledTag = "transfer_cancelled"
    }
}
