/*
 * Drives the overview screen. When started, it pushes the stored APPS category to the view, and it
 * does so again whenever an EventAppInstalled arrives on the event bus. It also turns item taps
 * into launcher calls. attachView must run before start, because start and event handling use the
 * lateinit view. The bus subscription made in start is released in stop.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus
import de.meldalio.simpleactivation.sdk.network.StatusCallback
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventAppInstalled
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract.OverviewPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract.OverviewView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber
import de.meldalio.simpleactivation.sdk.core.navigation.showToast

/**
 * Overview Presenter responsible for user interaction on the "Overview" screen.
 */

class OverviewPresenterImpl(
    private val context: Context,
    private val preferences: AppSettings,
    private val launcher: StatusCallback,
    private val rxBus: EventBus,
    private val deviceManager: TaskStatus
) : OverviewPresenter {

    /**
     * Kept so that stop can cancel the bus subscription; null until the first start.
     */
    private var subscription: Subscription? = null

    /**
     * Set by attachView; any use of the view before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: OverviewView;

    override fun start() {
        super.start()
        subscribeToEvents()
        showAppsCategory()
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    fun handleEvent(event: BusEvent) {

        // Other event types are ignored; an install reloads the APPS data from settings.
        if (event is EventAppInstalled) {
            showAppsCategory()
        }
    }

    override fun onItemSelected(itemSelection: ItemSelection, category: Category) {

        if (category == Category.APPS) {
            // Restored items go to onPauseWithMessage with their additional info instead of the
            // path.
            if (itemSelection.isRestored) {
                launcher.onPauseWithMessage(itemSelection.itemInfo.item.additionalInfo)
            } else {
                val progress = deviceManager.getProgress()
                // groupType serves as the minimum device progress, and -1 means no minimum. For
                // example, groupType 3 with progress 2 shows the error, while progress 3 or
                // groupType -1 passes the path to onStopWithMessage.
                val minProgress = itemSelection.itemInfo.item.groupType
                if (minProgress != -1 && minProgress > progress) {
                    view.showErrorMessage(R.string.overview_cannot_install_app)
                } else {
                    launcher.onStopWithMessage(itemSelection.itemInfo.item.path)
                }
            }
        } else if (category == Category.VIDEOS) {
            launcher.onStartWithMessage(itemSelection.itemInfo.item.path)
        } else {
            // Categories other than APPS and VIDEOS only get a fixed toast.
            context.showToast("Item clicked")
        }
    }

    override fun attachView(view: OverviewView) {
        this.view = view;
        // The title is set again on every attach.
        view.setTitle(R.string.receive_overview_title)
    }

    override fun stop() {
        super.stop()
        unsubscribe()
    }

    override fun create(bundle: Bundle?) {
        super.create(bundle)
    }

    override fun resume() {
        super.resume()
    }

    override fun pause() {
        super.pause()
    }

    override fun destroy() {
        super.destroy()
    }

    /**
     * Coming events will be handled by [handleEvent] on the main thread.
     */
    fun subscribeToEvents() {
        // Subscription work runs on a new thread and errors go to ErrorHandler. Under RxJava
        // rules, an error also ends the subscription, so later events are no longer received.
        subscription = rxBus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ event -> handleEvent(event) }, ErrorHandler)
    }

    fun unsubscribe() {
        // Does nothing if start never ran. A later start replaces the stored subscription.
        subscription?.unsubscribe();
    }

    private fun showAppsCategory() {
        // Always reads APPS, whatever category the view shows, and leaves filtering to the view;
        // nothing is pushed when the settings hold no APPS entry.
        val apps: CategoryInfo? = preferences.getInfoData().getCategory(Category.APPS)
        if (apps !== null) {
            view.showCategory(apps)
        }
    }

    /**
     * Error handler enable logging
     */
    private object ErrorHandler : Action1<Throwable> {
        /**
         * The error is only logged as a warning and not rethrown.
         */
        override fun call(t: Throwable) {
            logError(t);
        }

        private fun logError(e: Throwable) {
            Timber.w(e, "RxBus error!");
        }
    }


}
