package de.meldalio.simpleactivation.sdk.core.di

import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupService
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.InstallDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService
import de.meldalio.simpleactivation.sdk.di.SdkComponent
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivity
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity

/**
 * The graph type the app holds in SdkApplication.GRAPH. Both graphs (DaggerDIComponent, the real one,
 * and AppComponentImpl, the mock one) extend it. It builds nothing: it only offers the SdkComponent
 * members under the names that screens and services call.
 */
abstract class DIComponent : SdkComponent {

    fun entryPointPresenter() = entryPointSubcomponent

    val appInfoPresenter get() = welcomeSubcomponent

    fun startPresenter() = startSubcomponent

    val deviceModePresenter get() = setupSubcomponent

    fun switchOldDevicePresenter() = setupFlowSubcomponent

    fun connectPresenter() = connectSubcomponent

    fun dataSelectPresenter() = transferDetailSubcomponent

    fun transferPresenter() = transferFragmentSubcomponent

    fun receiveInfoPresenter() = receiveDataDetailSubcomponent

    fun receivePresenter() = receiveSubcomponent

    fun sendFinishPresenter() = finishSubcomponent

    fun receiveFinishPresenter() = finishStatusSubcomponent

    fun finishPresenter() = finishDialogSubcomponent

    fun transferOverviewPresenter() = finishResultSubcomponent

    fun overviewPresenter() = finishErrorSubcomponent

    fun cancelPresenter() = commonSubcomponent

    fun chooseBackupModePresenter() = backupSubcomponent

    fun backupDataPresenter() = createBackupSubcomponent

    fun backupPresenter() = restoreBackupSubcomponent

    fun backupSelectionPresenter() = restoreSubcomponent

    fun restorePresenter() = restoreDataSubcomponent

    fun moreInfoPagePresenter() = moreInfoSubcomponent

    fun swipeDialogPresenter() = moreInfoTutorialSubcomponent

    fun cloudPresenter() = cloudSubcomponent

    fun uploadPresenter() = cloudLoginSubcomponent

    fun downloadPresenter() = cloudSetupSubcomponent

    // activities
    fun inject(activity: EntryPointActivity) = injectEntryPointActivity(activity)

    fun inject(activity: WelcomeActivity) = injectWelcomeActivity(activity)

    fun inject(activity: SetupCommunicationFlowActivity) = injectSetupCommunicationFlowActivity(activity)

    fun inject(activity: SendDataActivity) = injectSendDataActivity(activity)

    fun inject(activity: ReceiveDataActivity) = injectReceiveDataActivity(activity)

    fun inject(activity: CreateBackupActivity) = injectCreateBackupActivity(activity)

    fun inject(activity: RestoreBackupActivity) = injectRestoreBackupActivity(activity)

    fun inject(activity: MoreInfoTutorialActivity) = injectMoreInfoTutorialActivity(activity)

    // fragments
    fun inject(fragment: AlbumSelectionFragment) = injectAlbumSelectionFragment(fragment)

    fun inject(fragment: ImageSelectionFragment) = injectImageSelectionFragment(fragment)

    fun inject(fragment: ExpandableSelectionFragment) = injectExpandableSelectionFragment(fragment)

    fun inject(fragment: de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment) =
        injectGroupSelectionFragment(fragment)

    fun inject(fragment: de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment) =
        injectGroupSelectionFragment(fragment)

    // services
    fun inject(service: SendDataService) = injectSendDataService(service)

    fun inject(service: ReceiveDataService) = injectReceiveDataService(service)

    fun inject(service: ClearDataService) = injectClearDataService(service)

    fun inject(service: InstallDataService) = injectInstallDataService(service)

    fun inject(service: RestoreDataService) = injectRestoreDataService(service)

    fun inject(service: CreateBackupService) = injectCreateBackupService(service)

    fun inject(service: RestoreBackupService) = injectRestoreBackupService(service)

    fun inject(service: RestoreDesktopBackupService) = injectRestoreDesktopBackupService(service)

    fun injectFields(service: CreateDesktopBackupService) = injectCreateDesktopBackupService(service)
}
