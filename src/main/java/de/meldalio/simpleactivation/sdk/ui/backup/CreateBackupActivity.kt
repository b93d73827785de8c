/*
 * Runs the create-backup flow inside one fragment container, moving through data selection,
 * per-category item selection, the running backup, and a finished or cancelled screen. Selection
 * fragments call back through TransferView to open the next screen. Progress, finish, cancel and
 * error arrive as events on the injected EventBus, which is subscribed between onStart and onStop
 * and handled on the main thread. Back handling reads the tag of the top back-stack entry to
 * decide whether to ask that screen to cancel, to reset and leave, or just to pop.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupCancel
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupError
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupProgress
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupSelectionCancel
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.LargeData
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment
import de.meldalio.simpleactivation.sdk.ui.finish.BackupFinishFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferView
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment as AlbumItemSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.ItemSelectionFragment as GroupItemSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.MusicSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ItemSelectionFragment
import javax.inject.Inject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class CreateBackupActivity : CoreActivity(), TransferView {

    @Inject
    lateinit var bus: EventBus

    @Inject
    lateinit var appManager: AppManager

    /**
     * Holds the bus subscription from onStart until onStop.
     */
    private var subscription: Subscription? = null

    /**
     * The CategoryInfo goes into LargeData, and only the returned key is passed to the fragment
     * factory. The category picks the fragment type; for example, SMS opens
     * GroupSelectionFragment, and any category not listed falls back to ItemSelectionFragment.
     */
    override fun showCategory(categoryInfo: CategoryInfo) {
        val cacheKey = LargeData.get().setLargeData(categoryInfo)

        val category = categoryInfo.category
        val fragment: Fragment
        when {
            category == Category.CONTACTS ||
                    category == Category.SETTINGS -> fragment = ExpandableSelectionFragment.newInstance(cacheKey)

            category == Category.SMS ||
                    category == Category.CALL_LOG -> fragment = GroupSelectionFragment.newInstance(cacheKey)

            category == Category.MUSIC -> fragment = MusicSelectionFragment.newInstance(cacheKey)

            category == Category.IMAGES ||
                    category == Category.VIDEOS -> fragment = AlbumSelectionFragment.newInstance(cacheKey)

            else -> fragment = ItemSelectionFragment.newInstance(cacheKey)
        }

        replaceFragment(R.id.container, fragment, true)
    }

    override fun showGroup(groupSelection: GroupSelection) {
        replaceFragment(R.id.container,
                GroupItemSelectionFragment.newInstance(groupSelection), true)
    }

    override fun showItems(itemSelection: ItemSelection) {
        replaceFragment(R.id.container,
                AlbumItemSelectionFragment.newInstance(itemSelection), true)
    }

    /**
     * The in-progress tag lets back handling and onNewIntent find this fragment as the cancel
     * listener. Because showProgressScreen checks the tag first, a later progress event does not
     * add a second copy.
     */
    override fun showSendSelection() {
        replaceFragment(R.id.container,
                BackupDataFragment(), true, inProgressTag)
    }

    /**
     * With an empty stack, back resets the flow and returns to the backup home screen.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            returnToBackupHome()
        } else {
            val topElementIndex = supportFragmentManager.backStackEntryCount - 1
            val entry = supportFragmentManager.getBackStackEntryAt(topElementIndex)

            val name = entry.name
            // The selection and in-progress screens are cast to BackupCancelInteractionListener
            // and asked to cancel, so those screens decide how the flow ends instead of being
            // popped.
            if (name == selectionTag || name == inProgressTag) {
                val listener = supportFragmentManager.findFragmentByTag(name) as BackupCancelInteractionListener
                listener.onCancelRequested()
            } else if (name == cancelledTag || name == finishedTag) {
                appManager.reset()
                restartToHelpApp()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before anything touches bus or appManager, because reading an
        // unset lateinit property throws.
        SdkApplication.AppComponentHolder.getComponent().inject(this)

        setContentView(R.layout.backup_create_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // The selection fragment is added only on a fresh start, under selectionTag, which back
        // handling uses to find it as the cancel listener.
        if (savedInstanceState == null) {
            addFragment(R.id.container, DataSelectFragment(), true, selectionTag)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When the intent carries the interrupted flag as true, the running backup is asked to
        // cancel. This happens only if the top back-stack entry is the in-progress screen; on any
        // other screen the flag is ignored.
        val interrupted = intent?.getBooleanExtra("backup.interrupted.key", false) as Boolean
        if (interrupted && supportFragmentManager.backStackEntryCount > 0) {
            val topElementIndex = supportFragmentManager.backStackEntryCount - 1
            val entry = supportFragmentManager.getBackStackEntryAt(topElementIndex)
            if (entry.name == inProgressTag) {
                val listener = supportFragmentManager.findFragmentByTag(inProgressTag) as BackupCancelInteractionListener
                listener.onCancelRequested()
            }
        }
    }

    /**
     * The home (up) button follows the same tag-based back handling as the system back key. Every
     * other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return false
    }

    /**
     * The subscription is taken in onStart and dropped in onStop, so handleEvent runs only while
     * the activity is started. Observing on the main thread lets handleEvent change fragments, and
     * bus errors are only logged.
     */
    override fun onStart() {
        super.onStart()

        subscription = bus.events
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.handleEvent(it) }, { Timber.w(it, "Rx bus error !") })
    }

    override fun onStop() {
        super.onStop()

        if (subscription != null) {
            subscription!!.unsubscribe()
        }
    }

    /**
     * Maps each event type to a screen change, and an error also shows a toast. EventAppFinished
     * is only logged, and unknown types are ignored. Repeated progress, finish or cancel events
     * are harmless, because each show method checks its tag first.
     */
    private fun handleEvent(event: Any) {
        if (event is EventBackupError) {
            showToastResource(R.string.backup_error)
            returnToBackupHome()
        } else if (event is EventBackupSelectionCancel) {
            returnToBackupHome()
        } else if (event is EventBackupProgress) {
            showProgressScreen()
        } else if (event is EventBackupFinish) {
            showFinishScreen(event.backupUri)
        } else if (event is EventBackupCancel) {
            showCancelScreen(event.errorMessage)
        } else if (event is EventAppFinished) {
            Timber.d("UI notified with finish event")
        }
    }

    /**
     * The AppManager is reset before leaving, as on the other exits from this flow.
     */
    private fun returnToBackupHome() {
        appManager.reset()
        restartActivityOfClass(BackupActivity::class.java)
    }

    /**
     * The tag check stops a second finish event from stacking another finish screen.
     */
    private fun showFinishScreen(backupUri: Uri?) {
        if (supportFragmentManager.findFragmentByTag(finishedTag) == null) {
            replaceFragment(R.id.container,
                    BackupFinishFragment.newInstance(backupUri), true, finishedTag)
        }
    }

    /**
     * The same tag check keeps repeated cancel events to a single cancel screen.
     */
    private fun showCancelScreen(errorMessage: String?) {
        if (supportFragmentManager.findFragmentByTag(cancelledTag) == null) {
            replaceFragment(R.id.container,
                    CancelFragment.newInstance(errorMessage), true, cancelledTag)
        }
    }

    private fun showProgressScreen() {
        if (supportFragmentManager.findFragmentByTag(inProgressTag) == null) {
            replaceFragment(
                    R.id.container,
                    BackupDataFragment(), true, inProgressTag)
        }
    }

    /**
     * Each tag is used both as a fragment tag and as a back-stack entry name; onBackPressed and
     * onNewIntent compare against the latter.
     */
    companion object {
        private val selectionTag = "create_backup_selection"
        private val inProgressTag = "create_backup_in_progress"
        private val finishedTag = "create_backup_finished"
        private val cancelledTag = "create_backup_cancelled"
    }
}
