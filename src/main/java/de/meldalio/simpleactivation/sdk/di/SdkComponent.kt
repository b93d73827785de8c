/*
 * Declares the injection surface of the SDK's Dagger graph. Functions fill the injected fields of
 * debug pages, services, activities and fragments, and properties hand out presenters for the UI
 * contracts. Android creates these activities, services and fragments itself, so they cannot
 * receive dependencies through constructors, and each one must call its matching inject function
 * before touching its injected fields. Presenters are fetched by reading the properties, which
 * resolve through the same scoped graph. Anything a presenter takes from the @Singleton modules is
 * therefore the same instance the injected services see.
 */
package de.meldalio.simpleactivation.sdk.di

import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.InstallDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService
import de.meldalio.simpleactivation.sdk.debug.base.DebugActivity
import de.meldalio.simpleactivation.sdk.debug.pages.DeviceTypePage
import de.meldalio.simpleactivation.sdk.debug.pages.GraphModePage
import de.meldalio.simpleactivation.sdk.debug.pages.ClearDataPage
import de.meldalio.simpleactivation.sdk.debug.pages.TrackingPage
import de.meldalio.simpleactivation.sdk.debug.pages.BackupPage
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity
import de.meldalio.simpleactivation.sdk.ui.cloud.CloudContract
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadContract
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadContract
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelContract
import de.meldalio.simpleactivation.sdk.ui.connect.ConnectPresenter
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointContract
import de.meldalio.simpleactivation.sdk.ui.finish.FinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishContract
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewContract
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoPageContract
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity
import de.meldalio.simpleactivation.sdk.ui.more.SwipeDialogContract
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveContract
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoContract
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.restore.BackupSelectionContract
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivity
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract
import de.meldalio.simpleactivation.sdk.ui.start.StartContract
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferContract
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract

import javax.inject.Singleton

@Singleton
interface SdkComponent {
    /**
     * Six overloads share this name, and Kotlin picks one by the argument's static type. A caller
     * holding the page only as a common supertype matches none of them and fails to compile.
     */
    fun injectSdkInjectable(instance: DebugActivity)

    fun injectSdkInjectable(page: DeviceTypePage)

    fun injectSdkInjectable(page: GraphModePage)

    fun injectSdkInjectable(page: ClearDataPage)

    fun injectSdkInjectable(page: TrackingPage)

    fun injectSdkInjectable(page: BackupPage)

    //services
    fun injectCreateBackupService(service: CreateBackupService)

    /**
     * CreateBackupService and CreateDesktopBackupService get separate functions, as do the two
     * restore services. Dagger member injection fills the fields of the declared parameter type
     * and its supertypes, not those added by subclasses, so each class needs its own function.
     */
    fun injectCreateDesktopBackupService(service: CreateDesktopBackupService)

    fun injectRestoreBackupService(service: RestoreBackupService)

    fun injectRestoreDesktopBackupService(service: RestoreDesktopBackupService)

    fun injectRestoreDataService(service: RestoreDataService)

    fun injectClearDataService(service: ClearDataService)

    fun injectInstallDataService(service: InstallDataService)

    fun injectReceiveDataService(service: ReceiveDataService)

    fun injectSendDataService(service: SendDataService)

    fun injectCreateBackupActivity(activity: CreateBackupActivity)

    fun injectEntryPointActivity(activity: EntryPointActivity)

    fun injectMoreInfoTutorialActivity(target: MoreInfoTutorialActivity)

    fun injectReceiveDataActivity(activity: ReceiveDataActivity)

    fun injectRestoreBackupActivity(activity: RestoreBackupActivity)

    fun injectSetupCommunicationFlowActivity(activity: SetupCommunicationFlowActivity)

    fun injectSendDataActivity(activity: SendDataActivity)


    // fragments
    fun injectAlbumSelectionFragment(target: AlbumSelectionFragment)

    fun injectImageSelectionFragment(target: ImageSelectionFragment)

    fun injectGroupSelectionFragment(target: GroupSelectionFragment)

    fun injectExpandableSelectionFragment(target: ExpandableSelectionFragment)

    /**
     * This overloads the function above. The parameter is fully qualified because the simple name
     * GroupSelectionFragment is already imported from ui.transfer.itemselection; the two classes
     * are told apart only by this parameter type.
     */
    fun injectGroupSelectionFragment(target: de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment)

    /**
     * WelcomeContract's presenter is not injected here; it comes separately from
     * welcomeSubcomponent below.
     */
    fun injectWelcomeActivity(target: WelcomeActivity)

    /**
     * Each property compiles to a no-argument getter that returns a presenter for its contract.
     * Whether repeated reads give the same presenter or a fresh one depends on how that presenter
     * type is scoped in the graph.
     */
    val welcomeSubcomponent: WelcomeContract.AppInfoPresenter

    val moreInfoSubcomponent: MoreInfoPageContract.MoreInfoPagePresenter

    val moreInfoTutorialSubcomponent: SwipeDialogContract.SwipeDialogPresenter

    val startSubcomponent: StartContract.StartPresenter

    val setupSubcomponent: DeviceModeContract.DeviceModePresenter

    val transferDetailSubcomponent: DataSelectContract.DataSelectPresenter

    val receiveDataDetailSubcomponent: ReceiveInfoContract.ReceivePresenter

    val transferFragmentSubcomponent: TransferContract.TransferPresenter

    val createBackupSubcomponent: BackupContract.BackupPresenter

    val commonSubcomponent: CancelContract.CancelPresenter

    val receiveSubcomponent: ReceiveContract.ReceivePresenter

    val finishSubcomponent: SendFinishContract.SendPresenter

    val finishStatusSubcomponent: ReceiveFinishContract.FinishPresenter

    val finishDialogSubcomponent: FinishContract.FinishPresenter

    val finishResultSubcomponent: TransferOverviewContract.TransferOverviewPresenter

    val finishErrorSubcomponent: OverviewContract.OverviewPresenter

    val cloudSubcomponent: CloudContract.CloudPresenterContract

    val cloudLoginSubcomponent: UploadContract.UploadPresenter

    val cloudSetupSubcomponent: DownloadContract.DownloadPresenter

    /**
     * ConnectPresenter is requested directly as a class rather than through a contract interface,
     * so consumers are tied to that concrete type.
     */
    val connectSubcomponent: ConnectPresenter

    val setupFlowSubcomponent: SwitchOldDeviceContract.SwitchOldDevicePresenter

    val restoreSubcomponent: BackupSelectionContract.BackupSelectionPresenter

    val backupSubcomponent: ChooseBackupModeContract.ChooseBackupModePresenter

    /**
     * This name is fully qualified because the imported simple name BackupContract refers to
     * ui.backup, which createBackupSubcomponent uses; this one is the restore package's
     * BackupContract.
     */
    val restoreBackupSubcomponent: de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter

    val restoreDataSubcomponent: RestoreContract.RestorePresenter

    val entryPointSubcomponent: EntryPointContract.Presenter

}
