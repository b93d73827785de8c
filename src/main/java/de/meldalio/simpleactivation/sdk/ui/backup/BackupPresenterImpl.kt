/*
 * Drives the backup progress screen from the event bus and the stored settings. attachView must
 * come first: it stores the view and sets a title chosen by the saved backup mode. start then
 * subscribes to bus events, which are delivered on the main thread, and loads categories from
 * settings. stop unsubscribes and tells the view to destroy itself. Only progress events reach the
 * view, other event types are ignored, and cancelling is handed to the backup controller.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupProgress
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract.BackupPresenter
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract.BackupView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class BackupPresenterImpl(private val bus: EventBus,
                          private val backupController: BackupController,
                          private val preferences: AppSettings)
    : BackupPresenter {

    private lateinit var view: BackupView
    private var subscription: Subscription? = null

    /**
     * Both create modes map to the create title and both restore modes to the restore title; any
     * other mode throws, so attachView fails if the settings hold no matching mode.
     */
    private val backupTitleRes: Int get() = when (BackupMode.getBackupMode(preferences)) {
        BackupMode.CREATE_SMART_PHONE,
        BackupMode.CREATE_DESKTOP -> R.string.backup_create_title

        BackupMode.RESTORE_SMART_PHONE,
        BackupMode.RESTORE_DESKTOP -> R.string.backup_restore_title

        else -> throw IllegalStateException("Unknown backup mode")
    }

    override fun getCancelMessageId(): Int = when (BackupMode.getBackupMode(preferences)) {
        BackupMode.CREATE_SMART_PHONE,
        BackupMode.CREATE_DESKTOP -> R.string.cancel_backup_creation_dialog_text

        BackupMode.RESTORE_SMART_PHONE,
        BackupMode.RESTORE_DESKTOP -> R.string.cancel_backup_restoration_dialog_text

        else -> throw IllegalStateException("Unknown backup mode")
    }

    private fun subscribeToBus() {
        subscription = bus
                .events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        { onEvent(it) },
                        BusErrorLogger::logError)
    }

    private fun loadCategories() {
        val data = preferences.getInfoData()
        view.showCategories(data.categoriesInfo)
    }

    override fun attachView(view: BackupView) {
        this.view = view
        view.setTitle(backupTitleRes)
    }

    fun onEvent(event: Any) {
        if (event is EventBackupProgress) {
            view.showInfo(event.infoData)
        }
    }

    override fun start() {
        super.start()
        subscribeToBus()
        loadCategories()
    }

    override fun stop() {
        super.stop()
        subscription?.unsubscribe()
        view.destroy()
    }

    override fun onCancelClicked() {
        backupController.cancel()
    }
}
