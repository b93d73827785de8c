/*
 * Drives a data-selection screen that loads category information, lets the user pick categories,
 * and starts either a transfer or a backup. A screen state moves from initial to ready (loading)
 * to selected (loading finished), and every selection change calls refreshView so the view's
 * totals and buttons follow the categories list. attachView must run before onCreate, because the
 * view is lateinit and onCreate already uses it. For a desktop backup, a bus subscription waits
 * for one USB status event, checks the desktop link and free space, then saves the selection and
 * resumes the backup controller.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.content.Context
import android.os.Bundle

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventUsbConnectionStatus
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.repository.model.Size
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract.DataSelectPresenter
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract.DataSelectView

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber
import de.meldalio.simpleactivation.sdk.core.navigation.showToastResource

/**
 * Holds the category list, screen state, last known free space and a saved-selection flag, which
 * its lifecycle callbacks and selection actions share.
 */
internal class TransferPresenter(
        private val context: Context,
        private val dataRepository: CategoryInfoProvider,
        private val commProtocolBridge: WifiP2pConnectionCallbacks,
        private val backupController: BackupController,
        private val availableStorageSubject: LongValueSubject,
        private val preferences: AppSettings,
        private val tracker: Tracker,
        private val storageManager: FileRepository,
        private val rxBus: EventBus,
        private val usbManager: ServiceLifecycle,
        private val backupProcessManager: ProtocolController
) : DataSelectPresenter {

    // UI state
    var state: Int
    /**
     * Stays -1 until the storage subject emits a non-negative value. hasSpaceForSelection compares
     * selected megabytes against it, so while it is -1 a non-empty selection fails unless backup
     * is enabled in preferences.
     */
    var maxSizeMb: Long = -1

    // RX holders
    private var usbSubscription: Subscription? = null
    private val subscriptions = CompositeSubscription()
    /**
     * Set by saveSelectionData and cleared in onCreate, so onSaveState does not overwrite the
     * narrowed selection already in preferences with the full category list.
     */
    private var selectionSaved = false

    //Data
    var categories: List<CategoryInfo> = emptyList()

    // View
    lateinit var view: DataSelectView  // must be set using attachView method

    /**
     * onRestoreState may replace this value before onCreate reads it.
     */
    init {
        state = STATE_INITIAL
    }

    /**
     * Drops any earlier USB listener first, so only one handler reacts to bus events; bus errors
     * go to RxErrorLogger and events are handled on the main thread.
     */
    private fun subscribeToBusEvents() {
        unsubscribeUsb()
        usbSubscription = rxBus.events
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { onEvent(it) }, RxErrorLogger)
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        if (savedInstanceState != null) {
            // Reads back either the full list written by onSaveState or the narrowed list written
            // by saveSelectionData, depending on which wrote last.
            categories = preferences.infoData.categoriesInfo
            state = savedInstanceState.getInt(STATE_KEY)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun attachView(view: DataSelectView) {
        this.view = view
    }

    override fun onCreate() {
        super.onCreate()
        selectionSaved = false
        // Initial state triggers a repository load and a subscription; ready state only
        // re-subscribes; selected state skips loading and just redraws the restored categories.
        when (state) {
            STATE_INITIAL -> {
                // collect data
                dataRepository.load()
                // Set before loadCategories so its first refreshView already shows the loading
                // state; completion of the category stream later moves it to selected.
                state = STATE_READY
                loadCategories()
            }
            STATE_READY -> loadCategories()
            STATE_SELECTED -> refreshView()
        }

        // Read from preferences on each call, the same way startProcess reads it.
        val operationMode = OperationMode.getOperationMode(preferences)
        view.setOperationMode(operationMode)

        when (operationMode) {
            OperationMode.TRANSFER -> observeAvailableStorage()

            OperationMode.BACKUP -> backupController.prepare()

            OperationMode.NONE -> Timber.e("Invalid operation mode! None")
        }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putInt(STATE_KEY, state)
        // The Bundle holds only the state number. The categories go to preferences unless a
        // selection is already stored there, and onRestoreState reads them back.
        if (!selectionSaved)
            preferences.infoData = InfoData(categories)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Trims items that do not fit, then starts the backup without repeating the space check.
     */
    override fun onStartConfirmed() {
        Timber.d("Skip big backup data")

        //remove all items bigger that available space
        val selected = categories.filter { it.isCategorySelected() }
            // Only categories still selected are trimmed; unselected ones keep their items
            // untouched.
            selected.forEach { deselectCategoryItems(it) }
        refreshView()

        prepareAndStartBackup()
    }

    override fun startProcess() {
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.TRANSFER -> startTransfer()
            OperationMode.BACKUP -> startBackup()
            OperationMode.NONE -> Timber.e("Invalid operation mode! None")
        }
    }

    override fun cancelTransfer() {
        tracker.trackEvent(TrackingData.Event.CANCEL_SELECTION, false)
        commProtocolBridge.onConnectionFailed()
    }

    override fun cancelBackup() {
        backupController.cancel()
    }

    override fun onFragmentDestroyed() = dataRepository.refresh()

    /**
     * clear rather than unsubscribe keeps the composite usable, so a later onCreate can add new
     * subscriptions to it.
     */
    override fun onFragmentViewDestroyed() {
        subscriptions.clear()
        unsubscribeUsb()
    }

    override fun selectCategory(categoryInfo: CategoryInfo) {
        categoryInfo.selectCategory(true)
        refreshView()
    }

    override fun deselectCategory(categoryInfo: CategoryInfo) {
        categoryInfo.selectCategory(false)
        refreshView()
    }

    override fun selectAll() {
        categories.forEach { it.selectCategory(true) }
        refreshView()
    }

    override fun deselectAll() {
        categories.forEach { it.selectCategory(false) }
        refreshView()
    }

    private fun checkDesktopConnection() {
        Timber.d("Checking desktop app connection")
        // When isPaused reports true, the transfer is paused and the space check follows;
        // otherwise the process manager is disabled and the no-desktop dialog is shown.
        if (backupProcessManager.isPaused()) {
            backupProcessManager.pauseTransfer()
            checkSpaceAndProceed()
        } else {
            backupProcessManager.setEnabled(false)
            view.showStartProcessDialog(R.layout.dialog_layout_no_desktop_connection)
        }
    }

    private fun checkSpaceAndProceed() {
        if (hasEnoughSpace())
            prepareAndStartBackup()
        else
            showNotEnoughSpace()
    }

    private fun hasEnoughSpace(): Boolean {
        // Reads preferences.backupMode, whereas startBackup chooses the branch through
        // BackupMode.getBackupMode; any mode besides the two handled here throws.
        val mode = preferences.backupMode

        return when (mode) {
            BackupMode.CREATE_SMART_PHONE -> isSmartPhoneSpaceEnough()
            BackupMode.CREATE_DESKTOP -> isDesktopSpaceEnough()
            else -> throw IllegalStateException("Illegal backup mode")
        }
    }

    private fun isSmartPhoneSpaceEnough(): Boolean {
        // One byte total over all selected items of all selected categories, checked in a single
        // call: items of 100 and 250 bytes in one category and 50 in another give 400.
        val allItems = categories
            .filter { it.isCategorySelected() }
            .map { it.selectedItems() }
            .map { listBytes -> listBytes.fold(0L) { acc: Long, item -> acc + item.itemInfo.sizeBytes } }
            .sum()

        return storageManager.isAvailable(allItems)
    }

    private fun isDesktopSpaceEnough(): Boolean {
        val selectedCategories = categories
            .filter { it.isCategorySelected() }

        selectedCategories.forEach{ cat->
            Timber.d("Category = ${context.getString(cat.category.textRes)}")
            // Media categories are checked with isAllDownloaded and all other categories with
            // isAllAvailable, each on that category's selected items.
            val isAvailable = when(cat.category){
                Category.IMAGES, Category.VIDEOS, Category.MUSIC, Category.DOCUMENTS, Category.APPS ->
                    storageManager.isAllDownloaded(cat.selectedItems())
                else ->
                    storageManager.isAllAvailable(cat.selectedItems())
            }

            if(!isAvailable)
                // This return sits in an inline forEach lambda, so it leaves isDesktopSpaceEnough
                // at the first category that fails.
                return false
        }

        return true
    }

    private fun prepareAndStartBackup() {
        Timber.d("Prepare data and start backup")
        // Writes the selection and sets selectionSaved before the backup resumes and the view
        // navigates away.
        saveSelectionData()
        backupController.resume()
        view.navigateAfterSend()
    }

    private fun showNotEnoughSpace() {
        val mode = preferences.backupMode
        with(view) {
            // Phone backups get a plain error; desktop backups get a confirmation dialog instead.
            when(mode) {
                BackupMode.CREATE_SMART_PHONE -> showErrorDialog(R.string.not_enough_space_msg)
                BackupMode.CREATE_DESKTOP -> showProcessConfirmDialog()
                else -> throw IllegalStateException("Invalid backup mode")
            }
        }
    }

    private fun unsubscribeUsb() {
        usbSubscription?.unsubscribe()
        usbSubscription = null
    }

    private fun onEvent(event: BusEvent) {
        if (event is EventUsbConnectionStatus)
            handleUsbStatus(event)
    }

    /**
     * Acts once: the USB manager is stopped and the listener removed on the first status event, so
     * later events are ignored until startDesktopTransfer runs again.
     */
    private fun handleUsbStatus(usbStatusEvent: EventUsbConnectionStatus) {
        Timber.d("Checking USB cable connection")
        usbManager.stop()
        unsubscribeUsb()

        if (usbStatusEvent.isConnected) {
            checkDesktopConnection()
        } else {
            backupProcessManager.setEnabled(false)
            view.showStartProcessDialog(R.layout.dialog_layout_no_usb_connection)
        }
    }

    private fun deselectCategoryItems(info: CategoryInfo) {
        val list = info.allSelectedItems()

        // Media categories lose only the items that do not fit one by one; any other category
        // loses all its items when the list as a whole does not fit.
        when(info.category) {
            Category.IMAGES, Category.VIDEOS, Category.MUSIC, Category.DOCUMENTS, Category.APPS ->
                deselectOversizedItems(list)

            else ->
                deselectItemsIfNoSpace(list)
        }
    }

    private fun deselectOversizedItems(list: List<ItemSelection>) {
        // Each item is checked alone, not against a running total: three 400 MB items with 500 MB
        // free all stay selected.
        list.filter{ !storageManager.isAvailable(it.itemInfo.sizeBytes) }
            .forEach { it.isSelected = false }
    }

    private fun deselectItemsIfNoSpace(list: List<ItemSelection>) {
        // All or nothing: if the combined list does not fit, every item is deselected.
        if(!storageManager.isAllAvailable(list))
            list.forEach { it.isSelected = false }
    }

    private fun loadCategories() {
        refreshView()

        // onNext rereads the repository's categoryInfo values rather than using the emitted item.
        // On error the state stays ready, so the send button stays disabled.
        subscriptions.add(dataRepository.categoryInfo
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    categories = dataRepository.categoryInfo.values.map { it as CategoryInfo }
                    refreshView()
                }, { throwable ->
                    Timber.w("DataRepository error ${throwable.message}")
                    refreshView()
                    showMessage(R.string.providing_data_error)
                }, {
                    // Runs only when the stream completes, so it overrides any choices made while
                    // loading.
                    categories.forEach { it.selectCategory(true) }    // preselect all categories
                    state = STATE_SELECTED
                    refreshView()
                }))
    }

    private fun observeAvailableStorage() {
        // Negative values are skipped, so maxSizeMb and the view keep the last valid size.
        subscriptions.add(availableStorageSubject
                .observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe { newSize ->
                    if (newSize >= 0) {
                        maxSizeMb = newSize
                        view.setAvailableSpace(newSize)
                    }
                })
    }

    private fun updateSelectedSize() {
        val selectedSize = categories.filter(CategoryInfo::isCategorySelected)
                .map(CategoryInfo::selectedItemsSize)
                .sum() / Size.MB

        view.setEstimatedSize(selectedSize)
        // Estimated time is half the megabyte count, truncated: 301 MB gives 150.
        view.setEstimatedTime((selectedSize.toFloat() / 2).toInt())
    }

    private fun updateSelectionButtons() {
        // True when no category that has items is left with none selected; empty categories are
        // ignored and partly selected ones count. An empty list also gives true.
        val allSelected = categories
            .none { it.itemsCount > 0 && it.selectedItemsCount() <= 0 }

        if(allSelected)
            view.checkSelectAll()
        else
            view.uncheckSelectAll()
    }

    private fun saveSelectionData() {
        val newCategories = ArrayList<CategoryInfo>()

        // Only selected categories are stored, each rebuilt with its selected items, which
        // replaces the full list in preferences.
        categories
                .filter { it.isCategorySelected() }
                .forEach { newCategories.add(CategoryInfo(it.category, it.allSelectedItems())) }
        preferences.infoData = InfoData(newCategories)
        selectionSaved = true
    }

    private fun hasSpaceForSelection(): Boolean {
        val selectedSize = categories.filter(CategoryInfo::isCategorySelected)
                .map(CategoryInfo::selectedItemsSize)
                .sum()

        // With backup enabled in preferences the check passes whatever the size; otherwise
        // selected bytes, converted to MB, must not exceed maxSizeMb.
        return selectedSize / Size.MB <= maxSizeMb || preferences.isBackupEnabled
    }

    private fun startTransfer() {
        tracker.trackEvent(TrackingData.Event.START_TRANSFER, false)

        // The selection is saved before the bridge is told the connection started.
        if (hasSpaceForSelection()) {
            saveSelectionData()
            commProtocolBridge.onConnectionStarted()
            view.navigateAfterSend()
        } else {
            view.showErrorDialog(R.string.not_enough_space_msg)
        }
    }

    private fun startBackup() {
        val backupMode = BackupMode.getBackupMode(preferences)

        when(backupMode) {
            BackupMode.CREATE_SMART_PHONE -> checkSpaceAndProceed()
            BackupMode.CREATE_DESKTOP -> startDesktopTransfer()
            else -> Timber.e("Invalid backup state")
        }
    }

    private fun startDesktopTransfer() {
        // The bus subscription is made before the USB manager starts, so the status event that
        // follows reaches handleUsbStatus.
        subscribeToBusEvents()
        usbManager.start()
    }

    fun refreshView() {
        // The select-all flag is passed as true only while loading, that is, in the ready state.
        view.setAllSelected(state == STATE_READY)
        view.showSelection(categories.toMutableList())
        updateSelectedSize()

        // Sending needs both a finished load and at least one selected category.
        if (categories.any(CategoryInfo::isCategorySelected)
                && state == STATE_SELECTED)
            view.enableSendButton()
        else
            view.disableSendButton()

        updateSelectionButtons()
    }

    fun showMessage(messageRes: Int) =
            context.showToastResource(messageRes)

    companion object {
        // Bundle key under which onSaveState stores the state number.
        private var STATE_KEY = "dsp.state.key"
        private val STATE_INITIAL = 0
        // Exposes the selected-state number outside the class.
        val selectedState: Int
            get() = STATE_SELECTED

        //state of UI
        private var STATE_READY = 1
        private var STATE_SELECTED = 2
    }

    /**
     * Shared error handler for the bus subscription; it only logs.
     */
    private object RxErrorLogger : Action1<Throwable> {
        override fun call(err: Throwable) = Timber.w(err, "Rx bus error!")
    }
}
