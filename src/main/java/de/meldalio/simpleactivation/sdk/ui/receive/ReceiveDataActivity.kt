/*
 * Runs the receiving side of a transfer: it opens on a waiting screen, then swaps screens in
 * R.id.container as transfer and restore events arrive. Events come from the injected EventBus,
 * subscribed in onStart and released in onStop, and are handled on the main thread by onEvent.
 * Each screen is placed under one of the companion tags. Back presses, the toolbar home button and
 * interrupted-transfer intents read the name of the top back stack entry and hand control to the
 * matching fragment through its listener interface. A transfer error or a cancelled restore resets
 * AppManager and restarts the setup flow.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCall
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCategory
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreContact
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSms
import de.meldalio.simpleactivation.sdk.repository.model.EventScanFile
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferError
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferProgress
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewFragment
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishFragment
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewFragment
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferCancelInteractionListener
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferFragment

import javax.inject.Inject

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber
import de.meldalio.simpleactivation.sdk.core.navigation.hideView

class ReceiveDataActivity : CoreActivity(), ReceiveView {

    /**
     * onBackPressed and onNewIntent compare the name of the top back stack entry against these
     * tags, so a screen added under another tag gets default back handling.
     */
    companion object {

        /*
         * Tag for reference to the ReceiveFragment waiting for a transfer
         */
        private val TAG_WAITING = "transfer_waiting"

        /*
         * Tag for reference to the TransferFragment that shows the data transfer
         */
        private val TAG_IN_PROGRESS = "transfer_in_progress"

        /*
         * Tag for reference to the Fragment that shows the transfer got cancelled
         */
        private val TAG_CANCELLED = "transfer_cancelled"

        /*
         * Tag for reference to the Fragment that shows the transfer got finished
         */
        private val TAG_FINISHED = "transfer_finished"

        /*
         * Tag for reference to the Fragment that shows the restore got finished
         */
        private val TAG_RESTORE_FINISHED = "restore_finished"

        /*
         * Tag for reference to the Overview fragment
         */
        private val TAG_OVERVIEW = "transfer_overview"
    }

    /**
     * Set by SdkApplication.graph.inject in onCreate, so it must not be read before onCreate has
     * run.
     */
    @Inject
    lateinit var bus: EventBus

    @Inject
    lateinit var appManager: AppManager

    /**
     * Non-null from onStart on; onStop unsubscribes it, so events reach onEvent only while the
     * activity is started.
     */
    private var subscription: Subscription? = null

    /**
     * The tag check means repeated progress events replace the container only once, instead of
     * stacking duplicate TransferFragments.
     */
    private fun showTransferInProgress() {
        if (supportFragmentManager.findFragmentByTag(TAG_IN_PROGRESS) == null) {
            replaceFragment(R.id.container, TransferFragment.newInstance(DeviceMode.RECEIVE), true, TAG_IN_PROGRESS)
        }
    }

    /**
     * Also reached from every restore event, so the guard keeps a single
     * SaveReceivedContentFragment whatever the number of such events.
     */
    private fun showTransferFinished() {
        if (supportFragmentManager.findFragmentByTag(TAG_FINISHED) == null) {
            replaceFragment(R.id.container, SaveReceivedContentFragment.newInstance(), true, TAG_FINISHED)
        }
    }

    private fun showTransferCancelled() {
        if (supportFragmentManager.findFragmentByTag(TAG_CANCELLED) == null) {
            replaceFragment(R.id.container, CancelFragment(), true, TAG_CANCELLED)
        }
    }

    private fun showRestoreFinished() {
        if (supportFragmentManager.findFragmentByTag(TAG_RESTORE_FINISHED) == null) {
            replaceFragment(R.id.container, ReceiveFinishFragment.newInstance(), true, TAG_RESTORE_FINISHED)
        }
    }

    /**
     * Resets AppManager before the setup activity restarts, so setup does not begin from leftover
     * state.
     */
    private fun restartSetup() {
        appManager.reset()

        restartActivityOfClass(SetupCommunicationFlowActivity::class.java)
    }

    override fun showCategory(categoryInfo: CategoryInfo) {
        // Added without a tag, so onBackPressed matches none of its cases for this entry and falls
        // back to the default behaviour.
        replaceFragment(R.id.container, OverviewFragment.newInstance(categoryInfo), true)
    }

    // region Event handling

    fun onEvent(event: Any) {
        // Event types not listed here, and non-event objects, fall through the when and are
        // ignored.
        when (event) {
            is EventTransferError -> {
                // The receive service is stopped before the toast is shown and setup is restarted.
                ReceiveDataService.stop(this)
                showToastResource(R.string.communication_error)

                restartSetup()
            }

            is EventTransferProgress -> {
                showTransferInProgress()
            }

            is EventTransferFinish -> {
                showTransferFinished()
            }

            is EventTransferCancel -> {
                showTransferCancelled()
            }

            is EventRestoreFinished -> {
                showRestoreFinished()
            }

            is EventRestoreCancel -> {
                restartSetup()
            }

            is EventRestoreCategory, is EventScanFile,
            is EventRestoreContact, is EventRestoreCall,
            is EventRestoreSms -> {
                showTransferFinished()
            }

            is EventAppFinished -> {
                // Only logged, with no change of screen.
                Timber.d("[ReceiveDataActivity] UI notified with finish event")
            }
        }
    }

    // endregion

    override fun showTransfer() {
        // Unlike showTransferInProgress, this replaces the container without first checking
        // whether the tagged fragment is already present.
        replaceFragment(R.id.container, TransferFragment.newInstance(DeviceMode.RECEIVE), true, TAG_IN_PROGRESS)
    }

    override fun showOverview() {
        replaceFragment(R.id.container, TransferOverviewFragment.newInstance(), true, TAG_OVERVIEW)
    }

    fun hideTopBar() {
        // Needs a view with id topBar in the current layout.
        val topBar = findViewById<View>(R.id.topBar)

        topBar.hideView()
    }

    // region Lifecycle

    override fun onBackPressed() {
        // Only the top entry is examined; with an empty back stack the default back behaviour
        // runs.
        if (supportFragmentManager.backStackEntryCount != 0) {
            val topElementIndex = supportFragmentManager.backStackEntryCount - 1
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(topElementIndex)
            val tag = backStackEntry.name

            when (tag) {
                // On the waiting or in-progress screen, back asks the fragment to cancel the
                // transfer and consumes the press instead of popping the stack. The cast requires
                // the tagged fragment to implement TransferCancelInteractionListener.
                TAG_WAITING -> {
                    val fragment = supportFragmentManager.findFragmentByTag(TAG_WAITING)

                    (fragment as TransferCancelInteractionListener).cancel()
                    return
                }

                TAG_IN_PROGRESS -> {
                    val fragment = supportFragmentManager.findFragmentByTag(TAG_IN_PROGRESS)

                    (fragment as TransferCancelInteractionListener).cancel()
                    return
                }

                // The finished screen decides what back does through
                // RestorationInteractionListener.
                TAG_FINISHED -> {
                    val fragment = supportFragmentManager.findFragmentByTag(TAG_FINISHED)

                    (fragment as RestorationInteractionListener).onBackRequested()
                    return
                }

                // After a cancel or a finished restore, back resets AppManager and leaves for the
                // help app instead of returning to earlier screens.
                TAG_CANCELLED, TAG_RESTORE_FINISHED -> {
                    appManager.reset()
                    restartToHelpApp()
                    return
                }
            }
        }

        // Reached for an empty stack and for the overview, category or any other untagged top
        // entry.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)
        showHomeAsUp()

        // Dependency injection
        SdkApplication.graph.inject(this)

        // Skipped when the activity is recreated with saved state, which keeps the waiting
        // fragment from being added a second time.
        if (savedInstanceState == null) {
            addFragment(R.id.container, ReceiveFragment(), true, TAG_WAITING)
        }
    }

    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)

        // The extra defaults to false, so an intent without it leaves the current screen alone.
        val interrupted = i?.getBooleanExtra("transfer.interrupted.key", false) as Boolean

        // Transfer got interrupted, cancel a running transfer
        if (interrupted) {
            val topElementIndex = supportFragmentManager.backStackEntryCount - 1
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(topElementIndex)
            val tag = backStackEntry.name

            // An interruption cancels only when the transfer screen is on top; on any other screen
            // it is ignored.
            if (tag == TAG_IN_PROGRESS) {
                val fragment = supportFragmentManager.findFragmentByTag(TAG_IN_PROGRESS)

                (fragment as TransferCancelInteractionListener).cancel()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The return value of super is ignored. The home button is routed through onBackPressed,
        // so the toolbar up arrow follows the same tag rules as back.
        super.onOptionsItemSelected(item)

        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else false
    }

    override fun onStart() {
        super.onStart()

        // Subscription happens on a new thread, but observeOn delivers each event on the main
        // thread, where onEvent makes its fragment transactions.
        subscription = bus
                .events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ onEvent(it) }, { Timber.w(it, "RxBus error!") })

        // Runs on every start. onStop only unsubscribes from the bus and does not undo these
        // calls.
        appManager.startListening()
        appManager.resumeSession()
    }

    override fun onStop() {
        super.onStop()

        // Null-safe because onStop can run only after onStart has set the subscription.
        subscription?.unsubscribe()
    }

    // endregion
}
