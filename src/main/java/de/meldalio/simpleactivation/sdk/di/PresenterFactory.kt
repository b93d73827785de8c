/*
 * Builds the SDK's UI presenters. Each method takes the collaborators one screen needs and passes
 * them by position to a single concrete presenter constructor. The result is returned typed as
 * that screen's contract interface. The factory has no fields, so it keeps no cache, no call order
 * matters, and every call constructs a new presenter. Callers own all dependencies and decide what
 * is shared: giving the same EventBus or AppSettings object to several methods gives each
 * resulting presenter a reference to that same object, because the factory forwards references
 * without wrapping them.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.ProtocolListener
import de.meldalio.simpleactivation.sdk.business.WifiController
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.network.ContentPicker
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.StatusCallback
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelContract
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract
import de.meldalio.simpleactivation.sdk.ui.backup.BackupPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModePresenterImpl
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract
import de.meldalio.simpleactivation.sdk.ui.cloud.CloudContract
import de.meldalio.simpleactivation.sdk.ui.cloud.CloudPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadContract
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadPresenter
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadContract
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.connect.ConnectPresenter
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointContract
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.BackupFinishPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.FinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.TransferFinishPresenter
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewContract
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoPageContract
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoPagePresenterImpl
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialContract
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.more.SwipeDialogContract
import de.meldalio.simpleactivation.sdk.ui.more.SwipeDialogPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveContract
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoContract
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveFragmentPresenter
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoPresenter
import de.meldalio.simpleactivation.sdk.ui.restore.BackupSelectionContract
import de.meldalio.simpleactivation.sdk.ui.restore.BackupSelectionPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract
import de.meldalio.simpleactivation.sdk.ui.restore.RestorePresenterImpl
import de.meldalio.simpleactivation.sdk.ui.setup.ChooseDeviceModePresenter
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDevicePresenterImpl
import de.meldalio.simpleactivation.sdk.ui.start.StartContract
import de.meldalio.simpleactivation.sdk.ui.start.StartPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferContract
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.TransferPresenter
import de.meldalio.simpleactivation.sdk.ui.welcome.AppInfoPresenterImpl
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomePresenterImpl

/**
 * Holds no state, so any instance gives the same results and one can be shared freely. To change
 * which implementation a contract receives, edit the matching method here.
 */
class PresenterFactory {

    /**
     * Returns a CancelPresenterImpl behind CancelContract.CancelPresenter. Arguments are forwarded
     * in the order received, so any reordering of that constructor's parameters must be mirrored
     * in this call.
     */
    fun createAppPresenter(appManager: AppManager, preferences: AppSettings, rxBus: EventBus): CancelContract.CancelPresenter {
        val appPresenter = CancelPresenterImpl(appManager, preferences, rxBus)
        return appPresenter
    }

    /**
     * Builds the BackupPresenterImpl from the ui.backup package. Here the bus comes first, while
     * createAppPresenter passes its EventBus last, so follow each constructor's own order when
     * editing.
     */
    fun createBackupPresenter(bus: EventBus, backupController: BackupController, preferences: AppSettings): BackupContract.BackupPresenter {
        val backupPresenter = BackupPresenterImpl(bus, backupController, preferences)
        return backupPresenter
    }

    /**
     * Takes a BackupController like createBackupPresenter does. The caller decides whether both
     * presenters receive one shared controller instance or separate ones.
     */
    fun createBackupSettingsPresenter(preferences: AppSettings, permissionChecker: PermissionChecker, backupController: BackupController, rxBus: EventBus): ChooseBackupModeContract.ChooseBackupModePresenter {
        val backupSettingsPresenter = ChooseBackupModePresenterImpl(preferences, permissionChecker, backupController, rxBus)
        return backupSettingsPresenter
    }

    /**
     * The object built is a DownloadPresenter exposed as DownloadContract.DownloadPresenter, even
     * though the method name says cloud. Callers should pick the method by return type, not by
     * name.
     */
    fun createCloudPresenter(context: Context, permissionChecker: PermissionChecker, cloudManager: CloudRepository): DownloadContract.DownloadPresenter {
        val cloudPresenter = DownloadPresenter(context, permissionChecker, cloudManager)
        return cloudPresenter
    }

    /**
     * Pairs the same CloudRepository type used by createCloudPresenter with a ContentPicker and
     * returns an UploadPresenterImpl. Passing one repository to both methods shares it between
     * download and upload.
     */
    fun createCloudPickerPresenter(context: Context, cloudManager: CloudRepository, picker: ContentPicker): UploadContract.UploadPresenter {
        val cloudPickerPresenter = UploadPresenterImpl(context, cloudManager, picker)
        return cloudPickerPresenter
    }

    /**
     * Returns the concrete ConnectPresenter class with no contract interface, so callers depend on
     * the class itself. Replacing it with another implementation would change this signature.
     */
    fun createConnectPresenter(context: Context, wifiConnector: WifiP2pConnector, wifiAssistant: WifiController, locationAssistant: ProtocolListener, deviceManager: TaskStatus): ConnectPresenter {
        val connectPresenter = ConnectPresenter(context, wifiConnector, wifiAssistant, locationAssistant, deviceManager)
        return connectPresenter
    }

    /**
     * Needs six collaborators, the most of any entry-point style screen here. All of them are
     * passed straight through in the same order they are declared.
     */
    fun createEntryPointPresenter(preferences: AppSettings, backupController: BackupController, permissionChecker: PermissionChecker, backupEncryptionHelper: EncryptionToggle, analyticsTracker: Tracker, appManager: AppManager): EntryPointContract.Presenter {
        val entryPointPresenter = EntryPointPresenter(preferences, backupController, permissionChecker, backupEncryptionHelper, analyticsTracker, appManager)
        return entryPointPresenter
    }

    /**
     * Returns BackupFinishPresenter as FinishContract.FinishPresenter. A second FinishPresenter
     * type, from ReceiveFinishContract, is produced by createFinishSmsPresenter, so the two
     * results are different interfaces.
     */
    fun createFinishPresenter(context: Context, appManager: AppManager): FinishContract.FinishPresenter {
        val finishPresenter = BackupFinishPresenter(context, appManager)
        return finishPresenter
    }

    /**
     * The local is declared as the contract type, so the compiler checks at this line that
     * OverviewPresenterImpl implements OverviewContract.OverviewPresenter.
     */
    fun createFinishLauncherPresenter(context: Context, preferences: AppSettings, launcher: StatusCallback, rxBus: EventBus, deviceManager: TaskStatus): OverviewContract.OverviewPresenter {
        val finishLauncherPresenter: OverviewContract.OverviewPresenter = OverviewPresenterImpl(context, preferences, launcher, rxBus, deviceManager)
        return finishLauncherPresenter
    }

    /**
     * Returns TransferFinishPresenter as ReceiveFinishContract.FinishPresenter, with eight
     * arguments in the order received. The explicit local type checks the implementation against
     * the contract here, as in createFinishLauncherPresenter.
     */
    fun createFinishSmsPresenter(context: Context, storageManager: FileRepository, preferences: AppSettings, launcher: StatusCallback, rxBus: EventBus, smsRepository: WriteSettingsHandler, deviceManager: TaskStatus, tracker: Tracker): ReceiveFinishContract.FinishPresenter {
        val finishPresenter: ReceiveFinishContract.FinishPresenter = TransferFinishPresenter(context, storageManager, preferences, launcher, rxBus, smsRepository, deviceManager, tracker)
        return finishPresenter
    }

    /**
     * Builds SendFinishPresenter as SendFinishContract.SendPresenter from a context, the app
     * manager and a tracker.
     */
    fun createFinishAnalyticsPresenter(context: Context, appManager: AppManager, tracker: Tracker): SendFinishContract.SendPresenter {
        val finishPresenterImpl = SendFinishPresenter(context, appManager, tracker)
        return finishPresenterImpl
    }

    /**
     * Gives TransferOverviewPresenterImpl a StatusCallback first, followed by preferences, app
     * manager and tracker. This differs from createFinishLauncherPresenter, which passes
     * preferences before the callback.
     */
    fun createFinishSummaryPresenter(context: Context, launcher: StatusCallback, preferences: AppSettings, appManager: AppManager, tracker: Tracker): TransferOverviewContract.TransferOverviewPresenter {
        val finishPresenterImpl: TransferOverviewContract.TransferOverviewPresenter = TransferOverviewPresenterImpl(context, launcher, preferences, appManager, tracker)
        return finishPresenterImpl
    }

    /**
     * Takes no dependencies, so each call yields an independent MoreInfoPagePresenterImpl with
     * nothing shared between instances.
     */
    fun createMorePresenter(): MoreInfoPageContract.MoreInfoPagePresenter {
        return MoreInfoPagePresenterImpl()
    }

    /**
     * Receives both an SmsPersister and a WriteSettingsHandler, passing each to
     * ReceiveFragmentPresenter in declared order.
     */
    fun createReceivePresenter(context: Context, bus: EventBus, preferences: AppSettings, smsPersister: SmsPersister, settingsPersister: SettingsPersister, smsRepository: WriteSettingsHandler): ReceiveContract.ReceivePresenter {
        return ReceiveFragmentPresenter(context, bus, preferences, smsPersister, settingsPersister, smsRepository)
    }

    /**
     * Shares the WifiP2pConnectionCallbacks type with createTransferPresenter and
     * createTransferProtocolPresenter. Passing one object to all three connects those presenters
     * to the same connection callbacks.
     */
    fun createReceiveProtocolPresenter(context: Context, bus: EventBus, commProtocolBridge: WifiP2pConnectionCallbacks): ReceiveInfoContract.ReceivePresenter {
        return ReceiveInfoPresenter(context, bus, commProtocolBridge)
    }

    /**
     * Returns RestorePresenterImpl for RestoreContract.RestorePresenter. Four collaborators of
     * distinct types are forwarded unchanged.
     */
    fun createRestorePresenter(rxBus: EventBus, usbManager: ServiceLifecycle, backupProcessManager: ProtocolController, backupController: BackupController): RestoreContract.RestorePresenter {
        return RestorePresenterImpl(rxBus, usbManager, backupProcessManager, backupController)
    }

    /**
     * Uses fully qualified names because the simple names BackupContract and BackupPresenterImpl
     * are already bound by imports from the ui.backup package. The restore variants from
     * ui.restore can only be reached by package path, and importing them too would cause a name
     * clash.
     */
    fun createRestoreDataPresenter(appManager: AppManager, rxBus: EventBus, preferences: AppSettings, backupController: BackupController, clearDataController: ClearProcess): de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter {
        return de.meldalio.simpleactivation.sdk.ui.restore.BackupPresenterImpl(appManager, rxBus, preferences, backupController, clearDataController)
    }

    /**
     * Returns BackupSelectionPresenterImpl and is the only method that takes a BackupInfoProvider.
     */
    fun createRestoreProviderPresenter(context: Context, rxBus: EventBus, appManager: AppManager, backupController: BackupController, backupProvider: BackupInfoProvider): BackupSelectionContract.BackupSelectionPresenter {
        val restoreProviderPresenter = BackupSelectionPresenterImpl(context, rxBus, appManager, backupController, backupProvider)
        return restoreProviderPresenter
    }

    /**
     * The local is typed as DeviceModeContract.DeviceModePresenter, so the compiler checks that
     * ChooseDeviceModePresenter satisfies that contract.
     */
    fun createSetupPresenter(context: Context, preferences: AppSettings, permissionChecker: PermissionChecker, analyticsTracker: Tracker): DeviceModeContract.DeviceModePresenter {
        val setupPresenter: DeviceModeContract.DeviceModePresenter = ChooseDeviceModePresenter(context, preferences, permissionChecker, analyticsTracker)
        return setupPresenter
    }

    /**
     * The widest constructor in the factory, with eleven positional arguments forwarded in
     * declared order to TransferPresenter. Because order decides which constructor slot each
     * object fills, any change to the constructor's parameter list must be mirrored here.
     */
    fun createTransferPresenter(context: Context, rxDataRepository: CategoryInfoProvider, commProtocolBridge: WifiP2pConnectionCallbacks, backupController: BackupController, availableStorageSubject: LongValueSubject, preferences: AppSettings, tracker: Tracker, storageManager: FileRepository, rxBus: EventBus, usbManager: ServiceLifecycle, backupProcessManager: ProtocolController): DataSelectContract.DataSelectPresenter {
        val dataSelectPresenter = TransferPresenter(context, rxDataRepository, commProtocolBridge, backupController, availableStorageSubject, preferences, tracker, storageManager, rxBus, usbManager, backupProcessManager)
        return dataSelectPresenter
    }

    /**
     * Returns TransferPresenterImpl as TransferContract.TransferPresenter. This is a different
     * class from the TransferPresenter built by createTransferPresenter.
     */
    fun createTransferProtocolPresenter(bus: EventBus, commProtocolBridge: WifiP2pConnectionCallbacks, preferences: AppSettings, tracker: Tracker): TransferContract.TransferPresenter {
        return TransferPresenterImpl(bus, commProtocolBridge, preferences, tracker)
    }

    /**
     * Depends only on AppSettings. Each call creates a new AppInfoPresenterImpl over whatever
     * settings object it is given.
     */
    fun createAppInfoPresenter(preferences: AppSettings): WelcomeContract.AppInfoPresenter {
        return AppInfoPresenterImpl(preferences)
    }

    /**
     * Passes one TransferProtocol and one TransferWriter to WelcomePresenterImpl, in that order,
     * along with the preferences.
     */
    fun createWelcomeProtocolPresenter(preferences: AppSettings, readProtocol: TransferProtocol, writeProtocol: TransferWriter): WelcomeContractHolder.WelcomePresenter {
        return WelcomePresenterImpl(preferences, readProtocol, writeProtocol)
    }

    /**
     * Takes no dependencies, so every call gives an independent StartPresenterImpl.
     */
    fun createStartPresenter(): StartContract.StartPresenter {
        return StartPresenterImpl()
    }

    /**
     * Takes no dependencies. Returns CloudPresenterImpl as CloudContract.CloudPresenterContract,
     * which is separate from the download and upload presenters above.
     */
    fun createCloudDefaultPresenter(): CloudContract.CloudPresenterContract {
        return CloudPresenterImpl()
    }

    /**
     * Despite its name, this builds SwipeDialogPresenterImpl, not the presenter from
     * createMorePresenter. Select by the SwipeDialogContract return type.
     */
    fun createMoreInfoPresenter(preferences: AppSettings): SwipeDialogContract.SwipeDialogPresenter {
        return SwipeDialogPresenterImpl(preferences)
    }

    /**
     * Returns SwitchOldDevicePresenterImpl. The method name refers to language, but the type built
     * belongs to the setup package's old-device contract.
     */
    fun createSetupLanguagePresenter(preferences: AppSettings): SwitchOldDeviceContract.SwitchOldDevicePresenter {
        return SwitchOldDevicePresenterImpl(preferences)
    }

    /**
     * Builds ConnectDevicesPresenterImpl from preferences alone. It is unrelated to the
     * ConnectPresenter from createConnectPresenter, which takes Wi-Fi collaborators.
     */
    fun createSetupFlowPresenter(preferences: AppSettings): ConnectDevicesContract.ConnectDevicesPresenter {
        return ConnectDevicesPresenterImpl(preferences)
    }

    /**
     * Returns MoreInfoTutorialPresenterImpl as MoreInfoTutorialContract.MoreInfoTutorialPresenter.
     * Like the other single-argument methods, it needs only the AppSettings instance the caller
     * supplies.
     */
    fun createMoreSettingsPresenter(preferences: AppSettings): MoreInfoTutorialContract.MoreInfoTutorialPresenter {
        return MoreInfoTutorialPresenterImpl(preferences)

    }
}
