/*
 * Drives the restore step on the receiving device and relays restore progress to ReceiveView.
 * attachView(fragment) decides whether the default SMS app screen must be shown, and then whether
 * write-settings permission must be asked for. Only after both checks does it start
 * RestoreDataService. Each screen's outcome comes back through handleActivityResult, which
 * continues the chain at the matching step. detachView(fragment) follows the same SMS check but
 * ends by finishing the restore. preferences.infoData holds the per-category counts all of these
 * checks read. Bus events reach onEvent between start and stop, and attachView(view) must run
 * first because onEvent uses the lateinit view.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService
import de.meldalio.simpleactivation.sdk.repository.DefaultSmsAppHelper
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsPermission
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFinish
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCalendar
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCalendarEntries
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCall
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreCategory
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreContact
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreFinished
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.EventRestoreSms
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferFinish
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Implementation of Receive Presenter. May handle different logic due to different OperationMode.
 */
internal class ReceiveFragmentPresenter(
    val context: Context,
    private val bus: EventBus,
    private val preferences: AppSettings,
    private val smsPersister: SmsPersister,
    private val settingsPersister: SettingsPersister,
    private val smsRepository: WriteSettingsHandler
) : ReceiveContract.ReceivePresenter {

    /**
     * Passing an error handler keeps RxJava from raising OnErrorNotImplementedException on a bus
     * error; the error is only logged, and the subscription still ends.
     */
    private object BusErrorLogger : Action1<Throwable?> {
        private fun logBusError(e: Throwable?) {
            Timber.w(e, "Rx bus error!")
        }

        override fun call(t: Throwable?) = logBusError(t)
    }

    /**
     * Set by attachView(view); onEvent throws UninitializedPropertyAccessException if an event
     * arrives before that.
     */
    lateinit var view: ReceiveContract.ReceiveView
    private var busSubscription: Subscription? = null

    /**
     * Opens the settings activity only when all four hold: an SMS category exists, it has at least
     * one item, needsPermissions is true, and smsRepository reports that permission is required.
     * For example, an SMS category with itemsCount 0 always runs function, whatever the permission
     * state.
     */
    private fun restoreSmsOrElse(
        fragment: Fragment,
        needsPermissions: Boolean,
        requestCode: Int,
        packageName: String,
        function: () -> Unit
    ) {
        // Null when the stored info has no SMS category, which also leads to function.
        val category = preferences.infoData.getCategory(Category.SMS)
        if (category != null && category.itemsCount > 0 && needsPermissions && smsRepository.isPermissionRequired()) {
            smsRepository.startSettingsActivity(fragment, requestCode, packageName)
        } else {
            function.invoke()
        }
    }

    /**
     * Removes cached data for desired receive category.
     */
    private fun clearCategoryData(forCategory: Category) {
        // Rebuilds the list in its original order, keeping every category, and writes it back
        // through the infoData property.
        val infoData = preferences.infoData
        val clearedData: MutableList<CategoryInfo> = mutableListOf()
        infoData.categoriesInfo.forEach {
            if (it.category == forCategory) {
                // Clears the matching entry in place; it is still added to the new list below.
                it.clearProcessedData()
            }
            clearedData.add(it)
        }
        preferences.infoData = InfoData(clearedData)
    }

    /**
     * Checks:
     * 1. If there are some settings items on senders side.
     * 2. If it is needed to ask for user permission to write settings.
     * Otherwise the restore service is started.
     */
    private fun checkSettings(fragment: Fragment) {
        val category = preferences.infoData.getCategory(Category.SETTINGS)
        // The permission request is made only when the sender has settings items and writing
        // settings is not yet allowed; otherwise the restore starts at once.
        if (category != null && category.itemsCount > 0 && !WriteSettingsPermission.canWriteSettings(
                context
            )
        ) {
            WriteSettingsPermission.requestWriteSettings(fragment, context.packageName)
        } else {
            startRestoreService()
        }
    }

    private fun startRestoreService() {
        RestoreDataService.controller.startRestore(context)
    }

    override fun start() {
        super.start()
        // Events are observed on the main thread because onEvent updates the view. The
        // subscription is released in stop.
        busSubscription = bus.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ event ->
                onEvent(
                    event
                )
            }, BusErrorLogger)
    }

    /**
     * Routes by request code, checked in order. DefaultSmsAppHelper.requestCode, used by
     * detachView, finishes the restore whatever the result. DefaultSmsAppHelper.resultCode, used
     * by attachView, goes on to the settings check, but only for RESULT_OK or RESULT_CANCELED. The
     * write-settings code starts the service. Any other code is ignored.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, fragment: Fragment) {
        when {
            requestCode == DefaultSmsAppHelper.requestCode -> RestoreDataService.controller.finishRestore(
                context
            )
            requestCode == DefaultSmsAppHelper.resultCode -> {
                when (resultCode) {
                    RESULT_OK -> checkSettings(fragment)
                    RESULT_CANCELED -> {
                        // When the user declines, processed SMS data and the SMS file are
                        // discarded. The settings check still runs, so the remaining categories
                        // are restored.
                        clearCategoryData(Category.SMS)
                        smsPersister.deleteFile()
                        checkSettings(fragment)
                    }
                }
            }
            requestCode == WriteSettingsPermission.getRequestCode() -> startRestoreService()
        }
    }

    override fun saveState(out: Bundle) {
        super.saveState(out)
    }

    /*
     * Checks if we have the required permissions to perform sms and settings restoring and
     * invokes the permission activities or starts the restoring service otherwise.
     */
    override fun attachView(fragment: Fragment) {
        // The flag is the negation of checkPermission, so the SMS screen is considered only when
        // that check returns false. Its result returns under DefaultSmsAppHelper.resultCode.
        restoreSmsOrElse(
            fragment,
            !smsRepository.checkPermission(context, context.packageName),
            DefaultSmsAppHelper.resultCode,
            context.packageName,
            function = { checkSettings(fragment) }
        )

    }

    override fun attachView(view: ReceiveContract.ReceiveView) {
        this.view = view
        // The operation mode stored in preferences picks the prompt text. NONE only logs and
        // leaves the view without a prompt, and any other value does nothing.
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.TRANSFER -> {
                view.requestPermissions(R.string.receive_content_text)
            }
            OperationMode.BACKUP -> {
                view.requestPermissions(R.string.restore_content_text)
            }
            OperationMode.NONE -> {
                Timber.d("Invalid operation mode. None!")
            }

            else -> {}
        }
    }

    /**
     * Touches the view, so it must run on the main thread, as the subscription in start
     * arranges.
     */
    fun onEvent(event: Any) {
        // Checks types in order and ignores events of any other type. Both finish events lead to
        // the same view call.
        when {
            (event is EventTransferFinish) || (event is EventBackupFinish) -> {
                view.attachView()
            }
            event is EventRestoreCategory -> {
                view.showCategoryStatus(event.category, event.progress)
            }
            event is EventRestoreContact -> {
                view.showContactStatus(event.contact, event.progress)
            }
            event is EventRestoreCalendar -> {
                view.showCalendarStatus(event.calendar, event.progress)
            }
            event is EventRestoreCalendarEntries -> {
                view.showCalendarEvents(event.calendarName, event.entriesSize, event.progress)
            }
            event is EventRestoreCall -> {
                view.showCallProgress(event.restoredSize, event.callLogSize, event.progress)
            }
            event is EventRestoreSms -> {
                view.showSmsProgress(event.restoredSize, event.smsSize, event.progress)
            }
            event is EventRestoreSettingsItem -> {
                view.showSettingsProgress(
                    event.restoredSize,
                    event.settingsSize,
                    event.progress
                )
            }
            // EventRestoreFinished only closes the progress dialog; it does not navigate.
            event is EventRestoreFinished -> view.dismissDialog()
        }
    }

    override fun stop() {
        super.stop()
        // busSubscription is null until start has run. The reference is kept after
        // unsubscribing.
        busSubscription?.unsubscribe()
    }

    override fun create(bundle: Bundle?) {
        super.create(bundle)
    }

    /*
     * Invokes the sms related activity if it is needed, otherwise finishes restoring
     * via the restoring service.
     */
    override fun detachView(fragment: Fragment) {
        // Its outcome returns under DefaultSmsAppHelper.requestCode, whose branch in
        // handleActivityResult finishes the restore, the same end reached directly through
        // function.
        val hasPermission = smsRepository.checkPermission(context, context.packageName)
        restoreSmsOrElse(
            fragment,
            hasPermission,
            DefaultSmsAppHelper.requestCode,
            preferences.userId,
            function = { RestoreDataService.controller.finishRestore(context) }
        )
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
}
