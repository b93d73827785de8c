/*
 * Wires the SDK's object graph: a Builder gathers ten modules, the constructor turns each module's
 * factories into Provider and MembersInjector fields, and the public methods either return
 * presenters or fill the injectable fields of activities, services, fragments and debug pages.
 * Wiring runs in two passes, initializeProviders and then initializeReceivers. Within each pass a
 * field must be assigned before any later line hands it to a factory, because the factory receives
 * the field's value at that moment. Providers wrapped in ScopedProvider create their object on the
 * first get() and return that same object for the rest of this component's life, so every consumer
 * shares it. The other providers go back to their factory on each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.PermissionChecker;
import de.meldalio.simpleactivation.sdk.business.ProtocolListener;
import de.meldalio.simpleactivation.sdk.business.StatusCallback;
import de.meldalio.simpleactivation.sdk.business.WifiController;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer;
import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupService;
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateBackupServiceInjector;
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupService;
import de.meldalio.simpleactivation.sdk.business.backup.service.CreateDesktopBackupServiceInjector;
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupService;
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreBackupServiceInjector;
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService;
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupServiceInjector;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService;
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataServiceInjector;
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess;
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataService;
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataServiceInjector;
import de.meldalio.simpleactivation.sdk.business.transfer.service.InstallDataService;
import de.meldalio.simpleactivation.sdk.business.transfer.service.InstallDataServiceInjector;
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService;
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataServiceInjector;
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService;
import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataServiceInjector;

import de.meldalio.simpleactivation.sdk.core.di.DIComponent;

import de.meldalio.simpleactivation.sdk.debug.base.DebugActivity;
import de.meldalio.simpleactivation.sdk.debug.base.ServiceMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.BackupPage;
import de.meldalio.simpleactivation.sdk.debug.pages.DataAccessMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.ClearDataPage;
import de.meldalio.simpleactivation.sdk.debug.pages.SettingsMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.DeviceTypePage;
import de.meldalio.simpleactivation.sdk.debug.pages.SessionMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.GraphModePage;
import de.meldalio.simpleactivation.sdk.debug.pages.ConfigMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.TrackingPage;
import de.meldalio.simpleactivation.sdk.debug.pages.BusinessMembersInjector;

import de.meldalio.simpleactivation.sdk.network.ContentPicker;
import de.meldalio.simpleactivation.sdk.network.CrashReporter;
import de.meldalio.simpleactivation.sdk.network.PayloadFactory;
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;

import de.meldalio.simpleactivation.sdk.repository.AccountAssigner;
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;
import de.meldalio.simpleactivation.sdk.repository.SelectionListener;
import de.meldalio.simpleactivation.sdk.repository.WifiP2pBridge;
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler;
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource;
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup;
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps;
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudEndpoint;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersister;
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersister;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister;
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister;

import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract;
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract;
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity;
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.cloud.CloudContract;
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadContract;
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadContract;
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelContract;
import de.meldalio.simpleactivation.sdk.ui.connect.ConnectPresenter;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointContract;
import de.meldalio.simpleactivation.sdk.ui.finish.FinishContract;
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract;
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishContract;
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishContract;
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewContract;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoPageContract;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialContract;
import de.meldalio.simpleactivation.sdk.ui.more.SwipeDialogContract;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveContract;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoContract;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.restore.BackupSelectionContract;
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivity;
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract;
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract;
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract;
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity;
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract;
import de.meldalio.simpleactivation.sdk.ui.start.StartContract;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferContract;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.TransferStateMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.TransferMessageMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.TransferStateSendingMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.TransferStateReceivingMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Extends DIComponent so that Builder.build() can return it under that type. The SdkComponent
 * overrides below are the entry points callers use. Every field is assigned exactly once, during
 * construction, and none is reassigned afterwards.
 */
public final class DaggerDIComponent extends DIComponent implements SdkComponent {

    /**
     * Not wrapped in ScopedProvider, so nothing here caches what ContextFactory returns. Almost
     * every other provider takes this one as an input, which is why it is the first field
     * assigned.
     */
    private Provider<Context> contextProvider;
    /**
     * Scoped, so one AppSettings instance per component is shared by presenters, services,
     * activity injectors and debug pages. Anything one consumer changes through it is seen by all
     * the others.
     */
    private Provider<AppSettings> appSettingsProvider;
    private Provider<BackupController> backupControllerProvider;
    private Provider<PermissionChecker> permissionCheckerProvider;
    private Provider<EncryptionToggle> encryptionToggleProvider;
    private Provider<LocalBroadcastManager> localBroadcastManagerProvider;
    private Provider<Tracker> trackerProvider;
    private Provider<FileRepository> fileRepositoryProvider;
    private Provider<ContactPersister> contactPersisterProvider;
    private Provider<CalendarPersister> calendarPersisterProvider;
    private Provider<CalendarEventPersister> calendarEventPersisterProvider;
    private Provider<CallLogPersister> callLogPersisterProvider;
    private Provider<SettingsPersister> settingsPersisterProvider;
    private Provider<SmsPersister> smsPersisterProvider;
    private Provider<PersisterFacade> persisterFacadeProvider;
    private Provider<EventBus> eventBusProvider;
    private Provider<LongValueSubject> longValueSubjectProvider;
    private Provider<NotificationManager> notificationManagerProvider;
    private Provider<NotificationProvider> notificationProviderProvider;
    private Provider<BackupListener> backupListenerProvider;
    private Provider<UriCallback> uriCallbackProvider;
    private Provider<AccountManager> accountManagerProvider;
    private Provider<AccountAssigner> accountAssignerProvider;
    private Provider<ContactGroupsSource> contactGroupsSourceProvider;
    private Provider<ContactRestoreOps> contactRestoreOpsProvider;
    /**
     * Scoped and built from repositoryModule2 alone. Many repository, transfer and backup
     * providers take it as an input.
     */
    private Provider<SizeProvider> sizeProvider;
    private Provider<BackupContactProvider> backupContactProvider;
    private Provider<CalendarLookup> calendarLookupProvider;
    private Provider<EventRestorer> eventRestorerProvider;
    private Provider<CalendarEventProvider> calendarEventProvider;
    private Provider<BatchRestorer> batchRestorerProvider;
    private Provider<SmsBatchRestorer> smsBatchRestorerProvider;
    private Provider<AudioManager> audioManagerProvider;
    private Provider<WallpaperManager> wallpaperManagerProvider;
    private Provider<BitmapStore> bitmapStoreProvider;
    private Provider<SettingsBatchRestorer> settingsBatchRestorerProvider;
    private Provider<TaskManager2> taskManagerProvider;
    /**
     * Unlike the objects that consume it, this provider is not scoped. Each get() goes back to
     * PhoneStateServiceFactory and nothing in this class keeps the result.
     */
    private Provider<Pausable> pausableProvider;
    private Provider<RestoreController> restoreControllerProvider;
    private Provider<FileCleaner> fileCleanerProvider;
    private Provider<TransferProtocol> transferProtocolProvider;
    private Provider<TransferWriter> transferWriterProvider;
    private Provider<ZipParamsConfigurer> zipParamsConfigurerProvider;
    private Provider<CreateBackupProtocol> createBackupProtocolProvider;
    private Provider<ZipPasswordApplier> zipPasswordApplierProvider;
    private Provider<RestoreBackupProtocol> restoreBackupProtocolProvider;
    private Provider<SelectionListener> selectionListenerProvider;
    private Provider<WifiP2pConnectionCallbacks> wifiP2pConnectionCallbacksProvider;
    private Provider<WifiP2pManager> wifiP2pManagerProvider;
    private Provider<WifiP2pBridge> wifiP2pBridgeProvider;
    private Provider<WifiP2pConnector> wifiP2pConnectorProvider;
    private Provider<StatusCallback> statusCallbackProvider;
    private Provider<AppManager> appManagerProvider;
    private Provider<EntryPointContract.Presenter> entryPointPresenterProvider;
    private Provider<WelcomeContract.AppInfoPresenter> appInfoPresenterProvider;
    private Provider<MoreInfoPageContract.MoreInfoPagePresenter> moreInfoPagePresenterProvider;
    private Provider<SwipeDialogContract.SwipeDialogPresenter> swipeDialogPresenterProvider;
    private Provider<StartContract.StartPresenter> startPresenterProvider;
    private Provider<DeviceModeContract.DeviceModePresenter> deviceModePresenterProvider;
    private Provider<ImageBackupProvider> imageBackupProvider;
    private Provider<VideoBackupProvider> videoBackupProvider;
    private Provider<AudioBackupProvider> audioBackupProvider;
    private Provider<DocumentBackupProvider> documentBackupProvider;
    private Provider<BackupCalendarProvider> backupCalendarProvider;
    private Provider<AppBackupProvider> appBackupProvider;
    private Provider<BackupCallProvider> backupCallProvider;
    private Provider<SmsProvider> smsProvider;
    private Provider<SettingsItemProvider> settingsItemProvider;
    /**
     * Unscoped even though all eleven of its inputs are scoped. Each get() runs
     * AggregateRepositoryFactory again over those shared objects.
     */
    private Provider<CategoryInfoProvider> categoryInfoProvider;
    private Provider<ServiceLifecycle> serviceLifecycleProvider;
    private Provider<ProtocolController> protocolControllerProvider;
    private Provider<DataSelectContract.DataSelectPresenter> dataSelectPresenterProvider;
    private Provider<ReceiveInfoContract.ReceivePresenter> receivePresenterProvider;
    private Provider<TransferContract.TransferPresenter> transferPresenterProvider;
    private Provider<BackupContract.BackupPresenter> backupPresenterProvider;
    private Provider<CancelContract.CancelPresenter> cancelPresenterProvider;
    private Provider<WriteSettingsHandler> writeSettingsHandlerProvider;
    private Provider<ReceiveContract.ReceivePresenter> receiveScreenPresenterProvider;
    private Provider<SendFinishContract.SendPresenter> sendFinishPresenterProvider;
    /**
     * The type is written out in full because business.StatusCallback is already imported for
     * statusCallbackProvider. The two are different types and cannot be swapped.
     */
    private Provider<de.meldalio.simpleactivation.sdk.network.StatusCallback> storageHelperProvider;
    private Provider<PackageManager> packageManagerProvider;
    private Provider<TaskStatus> taskStatusProvider;
    private Provider<ReceiveFinishContract.FinishPresenter> receiveFinishPresenterProvider;
    private Provider<FinishContract.FinishPresenter> finishPresenterProvider;
    private Provider<TransferOverviewContract.TransferOverviewPresenter> transferOverviewPresenterProvider;
    private Provider<OverviewContract.OverviewPresenter> overviewPresenterProvider;
    private Provider<CloudContract.CloudPresenterContract> cloudPresenterProvider;
    private Provider<String> baseUrlProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<CloudEndpoint> cloudEndpointProvider;
    private Provider<CloudRepository> cloudRepositoryProvider;
    private Provider<ContentPicker> contentPickerProvider;
    private Provider<UploadContract.UploadPresenter> uploadPresenterProvider;
    private Provider<DownloadContract.DownloadPresenter> downloadPresenterProvider;
    private Provider<WifiManager> wifiManagerProvider;
    private Provider<WifiController> wifiControllerProvider;
    private Provider<LocationManager> locationManagerProvider;
    private Provider<ProtocolListener> protocolListenerProvider;
    private Provider<ConnectPresenter> connectPresenterProvider;
    private Provider<SwitchOldDeviceContract.SwitchOldDevicePresenter> switchOldDevicePresenterProvider;
    private Provider<BackupInfoProvider> backupInfoProvider;
    private Provider<BackupSelectionContract.BackupSelectionPresenter> backupSelectionPresenterProvider;
    private Provider<ChooseBackupModeContract.ChooseBackupModePresenter> chooseBackupModePresenterProvider;
    private Provider<ClearProcess> clearProcessProvider;
    /**
     * The type is fully qualified because the imported BackupContract belongs to ui.backup. This
     * field is the restore flow's own BackupPresenter.
     */
    private Provider<de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter> restoreBackupPresenterProvider;
    private Provider<RestoreContract.RestorePresenter> restorePresenterProvider;
    private Provider<SelectionGrouper> selectionGrouperProvider;
    /**
     * From here on most fields are MembersInjector objects. Each one fills the injectable members
     * of an object that was built elsewhere; it does not build a new object.
     */
    private MembersInjector<GroupSelectionFragment> groupSelectionFragmentMembersInjector;
    private MembersInjector<ExpandableSelectionFragment> expandableSelectionFragmentMembersInjector;
    /**
     * The fully qualified type is the itemselection GroupSelectionFragment, which is a different
     * class from the imported selection GroupSelectionFragment on the line above.
     */
    private MembersInjector<de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment> itemSelectionFragmentMembersInjector;
    private MembersInjector<AlbumSelectionFragment> albumSelectionFragmentMembersInjector;
    private MembersInjector<DebugActivity> debugActivityMembersInjector;
    /**
     * Scoped, and its only consumer in this class is the EntryPointActivity injector.
     */
    private Provider<CrashReporter> crashReporterProvider;
    private MembersInjector<EntryPointActivity> entryPointActivityMembersInjector;
    private Provider<WelcomeContractHolder.WelcomePresenter> welcomePresenterProvider;
    private MembersInjector<WelcomeActivity> welcomeActivityMembersInjector;
    private Provider<MoreInfoTutorialContract.MoreInfoTutorialPresenter> moreInfoTutorialPresenterProvider;
    private MembersInjector<MoreInfoTutorialActivity> moreInfoTutorialActivityMembersInjector;
    private Provider<ConnectDevicesContract.ConnectDevicesPresenter> connectDevicesPresenterProvider;
    private MembersInjector<SetupCommunicationFlowActivity> setupCommunicationFlowActivityMembersInjector;
    private MembersInjector<ReceiveDataActivity> receiveDataActivityMembersInjector;
    private MembersInjector<SendDataActivity> sendDataActivityMembersInjector;
    private MembersInjector<CreateBackupActivity> createBackupActivityMembersInjector;
    private MembersInjector<RestoreBackupActivity> restoreBackupActivityMembersInjector;
    private MembersInjector<ReceiveDataService> receiveDataServiceMembersInjector;
    private MembersInjector<SendDataService> sendDataServiceMembersInjector;
    private MembersInjector<RestoreDataService> restoreDataServiceMembersInjector;
    private MembersInjector<InstallDataService> installDataServiceMembersInjector;
    private MembersInjector<ClearDataService> clearDataServiceMembersInjector;
    private MembersInjector<CreateBackupService> createBackupServiceMembersInjector;
    private MembersInjector<CreateDesktopBackupService> createDesktopBackupServiceMembersInjector;
    private MembersInjector<RestoreBackupService> restoreBackupServiceMembersInjector;
    private MembersInjector<RestoreDesktopBackupService> restoreDesktopBackupServiceMembersInjector;
    private MembersInjector<DeviceTypePage> deviceTypePageMembersInjector;
    private MembersInjector<GraphModePage> graphModePageMembersInjector;
    private MembersInjector<ClearDataPage> clearDataPageMembersInjector;
    private MembersInjector<TrackingPage> trackingPageMembersInjector;
    private MembersInjector<BackupPage> backupPageMembersInjector;

    /**
     * Public path for getting a Builder, whose constructor is private. The caller must set
     * appModule on it before calling build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Private, so callers reach this only through Builder.build(), which has already filled every
     * module field. The assert runs only when assertions are enabled; otherwise a null builder
     * would first fail with a NullPointerException at builder.appModule in initializeProviders.
     */
    private DaggerDIComponent(final Builder builder) {
        assert builder != null;
        // Order matters here: initializeReceivers reads fields that only initializeProviders sets,
        // such as appSettingsProvider, eventBusProvider and appManagerProvider. If the two calls
        // were swapped, those fields would still be null when they are passed to the injectors.
        this.initializeProviders(builder);
        this.initializeReceivers(builder);
    }

    /**
     * Assigns providers in dependency order, so each create call only receives fields that are
     * already set. For example, trackerProvider needs localBroadcastManagerProvider, which is
     * assigned on the line just before it. Moving tracker above that line would pass null into
     * TrackerFactory.
     */
    private void initializeProviders(final Builder builder) {
        // Uses appModule, the one module build() refuses to default, so a missing appModule is
        // reported at build() instead of failing here.
        this.contextProvider = ContextFactory.create(builder.appModule);
        // The settings factory needs contextProvider, which is why this line comes second. Scoping
        // it makes every later consumer receive this same wrapper and therefore the same
        // AppSettings.
        this.appSettingsProvider = ScopedProvider.create(SettingsRepositoryFactory2.create(builder.appModule, this.contextProvider));
        // Built from servicesModule. The entry point presenter and several backup and restore
        // presenters use this provider to get one shared BackupController.
        this.backupControllerProvider = ScopedProvider.create(BackupControllerFactory.create(builder.servicesModule, this.contextProvider, this.appSettingsProvider));
        this.permissionCheckerProvider = ScopedProvider.create(PermissionCheckerFactory.create(builder.businessModule, this.contextProvider));
        // Depends only on appSettingsProvider. Both desktop backup service injectors and the
        // BackupPage injector receive this same scoped instance.
        this.encryptionToggleProvider = ScopedProvider.create(DeviceInfoFactory.create(builder.appModule, this.appSettingsProvider));
        this.localBroadcastManagerProvider = ScopedProvider.create(LocalBroadcastManagerFactory.create(builder.appModule, this.contextProvider));
        // Takes three inputs (context, localBroadcastManager and appSettings), so all three must
        // already be assigned above.
        this.trackerProvider = ScopedProvider.create(TrackerFactory.create(builder.businessModule, this.contextProvider, this.localBroadcastManagerProvider, this.appSettingsProvider));
        // fileRepositoryProvider is the single input of the six persister providers that follow,
        // and of many restore, transfer and backup providers further down.
        this.fileRepositoryProvider = ScopedProvider.create(DeviceInfoFactory2.create(builder.appModule, this.contextProvider));
        // The six persister providers from here through smsPersisterProvider each take
        // repositoryModule and fileRepositoryProvider only. They are listed in the same order as
        // their field declarations.
        this.contactPersisterProvider = ScopedProvider.create(ConfigStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        this.calendarPersisterProvider = ScopedProvider.create(DeviceStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        this.calendarEventPersisterProvider = ScopedProvider.create(ActivationStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        this.callLogPersisterProvider = ScopedProvider.create(ProfileStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        this.settingsPersisterProvider = ScopedProvider.create(SimStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        this.smsPersisterProvider = ScopedProvider.create(TokenStoreFactory.create(builder.repositoryModule, this.fileRepositoryProvider));
        // The facade receives fileRepositoryProvider and the six persisters by position.
        // smsPersisterProvider is passed before settingsPersisterProvider, which reverses their
        // assignment order, so these arguments must stay aligned with the factory's parameter
        // order and not with the field order.
        this.persisterFacadeProvider = ScopedProvider.create(RepositoryAggregateFactory.create(builder.repositoryModule, this.fileRepositoryProvider, this.contactPersisterProvider, this.calendarPersisterProvider, this.calendarEventPersisterProvider, this.callLogPersisterProvider, this.smsPersisterProvider, this.settingsPersisterProvider));
        // Scoped with no inputs beyond businessModule. Every presenter, activity and service that
        // receives eventBusProvider below therefore shares one EventBus instance.
        this.eventBusProvider = ScopedProvider.create(EventBusFactory.create(builder.businessModule));
        this.longValueSubjectProvider = ScopedProvider.create(TransferFactory2.create(builder.businessModule2));
        this.notificationManagerProvider = ScopedProvider.create(NotificationManagerFactory.create(builder.appModule, this.contextProvider));
        // Needs notificationManagerProvider from the line above. Every service injector in
        // initializeReceivers receives this scoped instance.
        this.notificationProviderProvider = ScopedProvider.create(NotificationServiceFactory.create(builder.appModule, this.contextProvider, this.appSettingsProvider, this.notificationManagerProvider));
        // Five inputs must already be set: context, eventBus, appSettings, longValueSubject and
        // notificationProvider. Many restore repositories, the transfer and backup protocols, and
        // several service injectors share this one instance.
        this.backupListenerProvider = ScopedProvider.create(BusinessFactory.create(builder.businessModule2, this.contextProvider, this.eventBusProvider, this.appSettingsProvider, this.longValueSubjectProvider, this.notificationProviderProvider));
        this.uriCallbackProvider = ScopedProvider.create(DatabaseRepositoryFactory.create(builder.appModule, this.contextProvider));
        this.accountManagerProvider = ScopedProvider.create(ProvidesAccountManagerFactory.create(builder.appModule, this.contextProvider));
        // Built from accountManagerProvider, which is assigned on the previous line.
        this.accountAssignerProvider = ScopedProvider.create(AccountRepositoryFactory.create(builder.appModule, this.accountManagerProvider));
        this.contactGroupsSourceProvider = ScopedProvider.create(DeviceRepositoryFactory.create(builder.repositoryModule2, this.contextProvider));
        // restoreModule provider with four inputs. accountAssignerProvider and
        // contactGroupsSourceProvider must both be assigned before this line.
        this.contactRestoreOpsProvider = ScopedProvider.create(DeviceStatusRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.accountAssignerProvider, this.contactGroupsSourceProvider));
        this.sizeProvider = ScopedProvider.create(StoreFactory.create(builder.repositoryModule2));
        // Needs sizeProvider and contactGroupsSourceProvider, both set just above. The send
        // service, protocol controller and category aggregate reuse it.
        this.backupContactProvider = ScopedProvider.create(ActivationRepositoryFactory.create(builder.repositoryModule2, this.contextProvider, this.fileRepositoryProvider, this.sizeProvider, this.contactGroupsSourceProvider));
        // calendarLookup, eventRestorer, batchRestorer and smsBatchRestorer all take the same
        // three inputs: context, fileRepository and backupListener. All four come from
        // restoreModule.
        this.calendarLookupProvider = ScopedProvider.create(SubscriptionRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.backupListenerProvider));
        this.eventRestorerProvider = ScopedProvider.create(BusinessRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.backupListenerProvider));
        // calendarEventProvider must be set before backupCalendarProvider, which is assigned
        // further down and takes it as an input.
        this.calendarEventProvider = ScopedProvider.create(CacheFactory.create(builder.repositoryModule2, this.contextProvider, this.sizeProvider));
        this.batchRestorerProvider = ScopedProvider.create(ProvisioningRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.backupListenerProvider));
        this.smsBatchRestorerProvider = ScopedProvider.create(ContextRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.backupListenerProvider));
        this.audioManagerProvider = ScopedProvider.create(AudioManagerFactory.create(builder.appModule, this.contextProvider));
        this.wallpaperManagerProvider = ScopedProvider.create(WallpaperManagerFactory.create(builder.appModule, this.contextProvider));
        // Needs wallpaperManagerProvider from the line above. The resulting BitmapStore is shared
        // by settingsBatchRestorer and settingsItemProvider.
        this.bitmapStoreProvider = ScopedProvider.create(WallpaperServiceFactory.create(builder.appModule, this.wallpaperManagerProvider));
        // Three more inputs join the usual restore trio: uriCallback, audioManager and
        // bitmapStore. All of them are assigned above.
        this.settingsBatchRestorerProvider = ScopedProvider.create(MediaRepositoryFactory.create(builder.restoreModule, this.contextProvider, this.fileRepositoryProvider, this.backupListenerProvider, this.uriCallbackProvider, this.audioManagerProvider, this.bitmapStoreProvider));
        this.taskManagerProvider = ScopedProvider.create(TaskManagerFactory.create(builder.businessModule));
        // Not scoped, so the restore controller, the transfer protocol and writer, and the two
        // backup protocols each get this provider itself and not one shared Pausable.
        this.pausableProvider = PhoneStateServiceFactory.create(builder.appModule, this.contextProvider);
        // Takes fifteen providers by position, ending with persisterFacade, fileRepository,
        // taskManager and pausable. Each of them must be assigned above; one that was not would
        // arrive as null.
        this.restoreControllerProvider = ScopedProvider.create(RestoreServiceFactory.create(builder.restoreModule, this.contextProvider, this.backupListenerProvider, this.uriCallbackProvider, this.contactRestoreOpsProvider, this.backupContactProvider, this.calendarLookupProvider, this.eventRestorerProvider, this.calendarEventProvider, this.batchRestorerProvider, this.smsBatchRestorerProvider, this.settingsBatchRestorerProvider, this.persisterFacadeProvider, this.fileRepositoryProvider, this.taskManagerProvider, this.pausableProvider));
        this.fileCleanerProvider = ScopedProvider.create(DependentServiceFactory.create(builder.appModule, this.fileRepositoryProvider, this.uriCallbackProvider, this.backupListenerProvider));
        // Eight providers by position, including fileCleanerProvider from the line above.
        // WelcomePresenter and the receive service injector reuse this scoped instance.
        this.transferProtocolProvider = ScopedProvider.create(TransferManagerFactory.create(builder.businessModule2, this.backupListenerProvider, this.fileRepositoryProvider, this.appSettingsProvider, this.persisterFacadeProvider, this.sizeProvider, this.taskManagerProvider, this.pausableProvider, this.fileCleanerProvider));
        this.transferWriterProvider = ScopedProvider.create(TransferHandlerFactory.create(builder.businessModule2, this.backupListenerProvider, this.fileRepositoryProvider, this.sizeProvider, this.taskManagerProvider, this.pausableProvider, this.appSettingsProvider));
        // zipParamsConfigurerProvider and zipPasswordApplierProvider depend only on appSettings.
        // Each one feeds exactly one backup protocol: the configurer goes to the create protocol
        // and the applier to the restore protocol.
        this.zipParamsConfigurerProvider = ScopedProvider.create(ProvidesZipParamsConfigurerFactory.create(builder.servicesModule, this.appSettingsProvider));
        // Ten providers by position. The zip configurer assigned on the previous line is the last
        // one this factory needs before the URI callback.
        this.createBackupProtocolProvider = ScopedProvider.create(CreateBackupProtocolFactory.create(builder.servicesModule, this.contextProvider, this.taskManagerProvider, this.pausableProvider, this.fileRepositoryProvider, this.backupListenerProvider, this.sizeProvider, this.persisterFacadeProvider, this.fileCleanerProvider, this.zipParamsConfigurerProvider, this.uriCallbackProvider));
        this.zipPasswordApplierProvider = ScopedProvider.create(ProvidesZipPasswordApplierFactory.create(builder.servicesModule, this.appSettingsProvider));
        this.restoreBackupProtocolProvider = ScopedProvider.create(ProvidesRestoreBackupProtocolFactory.create(builder.servicesModule, this.contextProvider, this.taskManagerProvider, this.pausableProvider, this.backupListenerProvider, this.fileRepositoryProvider, this.appSettingsProvider, this.zipPasswordApplierProvider));
        this.selectionListenerProvider = ScopedProvider.create(PreferencesRepositoryFactory2.create(builder.appModule, this.contextProvider));
        this.wifiP2pConnectionCallbacksProvider = ScopedProvider.create(BusinessServiceFactory.create(builder.businessModule2, this.contextProvider, this.appSettingsProvider));
        this.wifiP2pManagerProvider = ScopedProvider.create(WifiP2pManagerFactory.create(builder.appModule, this.contextProvider));
        // The P2P bridge needs wifiP2pManagerProvider from the line above. The connector on the
        // next line needs the bridge.
        this.wifiP2pBridgeProvider = ScopedProvider.create(WifiP2pFactory.create(builder.connectivityModule, this.contextProvider, this.wifiP2pManagerProvider));
        this.wifiP2pConnectorProvider = ScopedProvider.create(WifiP2pConnectorFactory.create(builder.connectivityModule, this.contextProvider, this.appSettingsProvider, this.wifiP2pConnectionCallbacksProvider, this.eventBusProvider, this.wifiP2pBridgeProvider));
        this.statusCallbackProvider = ScopedProvider.create(StatusCallbackFactory.create(builder.connectivityModule, this.contextProvider, this.wifiP2pConnectionCallbacksProvider));
        // Eleven providers by position, covering the restore, transfer and backup protocols plus
        // the connectivity objects. This shared AppManager reaches several presenters and the
        // send, receive and create-backup activity injectors.
        this.appManagerProvider = ScopedProvider.create(AppManagerFactory.create(builder.businessModule, this.appSettingsProvider, this.persisterFacadeProvider, this.restoreControllerProvider, this.transferProtocolProvider, this.transferWriterProvider, this.createBackupProtocolProvider, this.restoreBackupProtocolProvider, this.backupListenerProvider, this.selectionListenerProvider, this.wifiP2pConnectorProvider, this.statusCallbackProvider));
        // The presenter providers start here. None of them is scoped, so each getter call returns
        // the result of a new factory call, while the scoped inputs behind each presenter stay
        // shared.
        this.entryPointPresenterProvider = EntryPointFactory.create(builder.presenterFactory, this.appSettingsProvider, this.backupControllerProvider, this.permissionCheckerProvider, this.encryptionToggleProvider, this.trackerProvider, this.appManagerProvider);
        this.appInfoPresenterProvider = WelcomeViewModelFactory.create(builder.presenterFactory, this.appSettingsProvider);
        // moreInfoPagePresenterProvider and startPresenterProvider take presenterFactory alone and
        // no other provider.
        this.moreInfoPagePresenterProvider = MoreFactory.create(builder.presenterFactory);
        this.swipeDialogPresenterProvider = MorePresenterFactory.create(builder.presenterFactory, this.appSettingsProvider);
        this.startPresenterProvider = StartPresenterFactory.create(builder.presenterFactory);
        this.deviceModePresenterProvider = SetupFactory.create(builder.presenterFactory, this.contextProvider, this.appSettingsProvider, this.permissionCheckerProvider, this.trackerProvider);
        // The four providers from here to documentBackupProvider each take only context from
        // repositoryModule2. They are inputs to the category aggregate; audioBackupProvider also
        // feeds settingsItemProvider.
        this.imageBackupProvider = ScopedProvider.create(ConfigRepositoryFactory.create(builder.repositoryModule2, this.contextProvider));
        this.videoBackupProvider = ScopedProvider.create(CacheRepositoryFactory.create(builder.repositoryModule2, this.contextProvider));
        this.audioBackupProvider = ScopedProvider.create(PreferencesFactory.create(builder.repositoryModule2, this.contextProvider));
        this.documentBackupProvider = ScopedProvider.create(PreferencesRepositoryFactory.create(builder.repositoryModule2, this.contextProvider));
        // Needs calendarEventProvider, which was assigned well above, and sizeProvider.
        this.backupCalendarProvider = ScopedProvider.create(SyncFactory.create(builder.repositoryModule2, this.contextProvider, this.calendarEventProvider, this.sizeProvider));
        this.appBackupProvider = ScopedProvider.create(StorageFactory2.create(builder.repositoryModule2, this.contextProvider));
        this.backupCallProvider = ScopedProvider.create(SettingsRepositoryFactory.create(builder.repositoryModule2, this.contextProvider, this.sizeProvider));
        this.smsProvider = ScopedProvider.create(ProfileRepositoryFactory.create(builder.repositoryModule2, this.contextProvider, this.sizeProvider));
        // Depends on audioBackupProvider, assigned a few lines up, as well as audioManager,
        // bitmapStore, fileRepository and size.
        this.settingsItemProvider = ScopedProvider.create(AudioRepositoryFactory.create(builder.repositoryModule2, this.contextProvider, this.fileRepositoryProvider, this.sizeProvider, this.audioBackupProvider, this.audioManagerProvider, this.bitmapStoreProvider));
        // Aggregates eleven repository providers into one CategoryInfoProvider. Only the data
        // selection presenter below consumes it.
        this.categoryInfoProvider = AggregateRepositoryFactory.create(builder.repositoryModule2, this.contextProvider, this.imageBackupProvider, this.videoBackupProvider, this.audioBackupProvider, this.documentBackupProvider, this.backupContactProvider, this.backupCalendarProvider, this.appBackupProvider, this.backupCallProvider, this.smsProvider, this.settingsItemProvider, this.fileRepositoryProvider);
        // Scoped; needs context and eventBus. The restore presenter and both desktop backup
        // service injectors share it.
        this.serviceLifecycleProvider = ScopedProvider.create(UserSessionServiceFactory.create(builder.appModule, this.contextProvider, this.eventBusProvider));
        // Fourteen providers by position, including both backup protocols and the per-category
        // backup repositories. The restore presenter, the data selection presenter and four backup
        // service injectors share this controller.
        this.protocolControllerProvider = ScopedProvider.create(ProvidesTransferManagerFactory.create(builder.servicesModule, this.createBackupProtocolProvider, this.restoreBackupProtocolProvider, this.taskManagerProvider, this.fileRepositoryProvider, this.persisterFacadeProvider, this.backupContactProvider, this.backupCalendarProvider, this.calendarEventProvider, this.backupCallProvider, this.smsProvider, this.settingsItemProvider, this.uriCallbackProvider, this.fileCleanerProvider, this.appSettingsProvider));
        // Eleven providers by position. categoryInfoProvider and protocolControllerProvider were
        // both assigned just above.
        this.dataSelectPresenterProvider = TransferFactory.create(builder.presenterFactory, this.contextProvider, this.categoryInfoProvider, this.wifiP2pConnectionCallbacksProvider, this.backupControllerProvider, this.longValueSubjectProvider, this.appSettingsProvider, this.trackerProvider, this.fileRepositoryProvider, this.eventBusProvider, this.serviceLifecycleProvider, this.protocolControllerProvider);
        this.receivePresenterProvider = ReceiveInfoFactory.create(builder.presenterFactory, this.contextProvider, this.eventBusProvider, this.wifiP2pConnectionCallbacksProvider);
        this.transferPresenterProvider = TransferScreenFactory.create(builder.presenterFactory, this.eventBusProvider, this.wifiP2pConnectionCallbacksProvider, this.appSettingsProvider, this.trackerProvider);
        this.backupPresenterProvider = BackupViewModelFactory.create(builder.presenterFactory, this.eventBusProvider, this.backupControllerProvider, this.appSettingsProvider);
        this.cancelPresenterProvider = ActivationViewModelFactory.create(builder.presenterFactory, this.appManagerProvider, this.appSettingsProvider, this.eventBusProvider);
        // Scoped; both the receive screen presenter and the receive finish presenter get this same
        // handler.
        this.writeSettingsHandlerProvider = ScopedProvider.create(AccountRepositoryFactory2.create(builder.appModule, this.contextProvider, this.appSettingsProvider));
        // Besides the shared writeSettingsHandler, this presenter takes smsPersisterProvider and
        // settingsPersisterProvider directly, and not through the persister facade.
        this.receiveScreenPresenterProvider = ReceiveScreenFactory.create(builder.presenterFactory, this.contextProvider, this.eventBusProvider, this.appSettingsProvider, this.smsPersisterProvider, this.settingsPersisterProvider, this.writeSettingsHandlerProvider);
        this.sendFinishPresenterProvider = FinishScreenFactory.create(builder.presenterFactory, this.contextProvider, this.appManagerProvider, this.trackerProvider);
        this.storageHelperProvider = ScopedProvider.create(StorageHelperFactory.create(builder.appModule, this.contextProvider));
        // packageManagerProvider feeds taskStatusProvider on the next line. The factory names are
        // used as they stand.
        this.packageManagerProvider = ScopedProvider.create(PackageManagerFactory2.create(builder.appModule, this.contextProvider));
        this.taskStatusProvider = ScopedProvider.create(PackageManagerFactory.create(builder.appModule, this.packageManagerProvider));
        // Eight providers by position. storageHelperProvider, writeSettingsHandlerProvider and
        // taskStatusProvider must all be set above this line.
        this.receiveFinishPresenterProvider = FinishDetailsFactory.create(builder.presenterFactory, this.contextProvider, this.fileRepositoryProvider, this.appSettingsProvider, this.storageHelperProvider, this.eventBusProvider, this.writeSettingsHandlerProvider, this.taskStatusProvider, this.trackerProvider);
        this.finishPresenterProvider = FinishViewModelFactory.create(builder.presenterFactory, this.contextProvider, this.appManagerProvider);
        this.transferOverviewPresenterProvider = FinishSummaryFactory.create(builder.presenterFactory, this.contextProvider, this.storageHelperProvider, this.appSettingsProvider, this.appManagerProvider, this.trackerProvider);
        this.overviewPresenterProvider = FinishFactory.create(builder.presenterFactory, this.contextProvider, this.appSettingsProvider, this.storageHelperProvider, this.eventBusProvider, this.taskStatusProvider);
        this.cloudPresenterProvider = CloudFactory.create(builder.presenterFactory);
        // Neither the base URL provider nor the Retrofit provider is scoped. Within this class
        // their only consumer is cloudEndpointProvider, which is scoped.
        this.baseUrlProvider = ConfigStringFactory.create(builder.retrofitModule);
        this.retrofitProvider = RetrofitFactory.create(builder.retrofitModule, this.baseUrlProvider);
        this.cloudEndpointProvider = ScopedProvider.create(RepositoryFactory.create(builder.retrofitModule, this.retrofitProvider));
        // The cloud repository wraps the scoped endpoint, and both the upload and download
        // presenters share it.
        this.cloudRepositoryProvider = ScopedProvider.create(CloudRepositoryFactory.create(builder.retrofitModule, this.cloudEndpointProvider));
        // Unscoped; only the upload presenter takes it.
        this.contentPickerProvider = NetworkHelperFactory.create(builder.appModule, this.contextProvider);
        this.uploadPresenterProvider = CloudScreenFactory.create(builder.presenterFactory, this.contextProvider, this.cloudRepositoryProvider, this.contentPickerProvider);
        this.downloadPresenterProvider = CloudAccountFactory.create(builder.presenterFactory, this.contextProvider, this.permissionCheckerProvider, this.cloudRepositoryProvider);
        this.wifiManagerProvider = ScopedProvider.create(WifiManagerFactory.create(builder.appModule, this.contextProvider));
        // Needs wifiManagerProvider from the previous line and wifiP2pManagerProvider from higher
        // up.
        this.wifiControllerProvider = ScopedProvider.create(NetworkConnectionServiceFactory.create(builder.appModule, this.contextProvider, this.wifiManagerProvider, this.wifiP2pManagerProvider));
        this.locationManagerProvider = ScopedProvider.create(LocationManagerFactory.create(builder.appModule, this.contextProvider));
        // Built from the location manager on the line above. Only the connect presenter takes it.
        this.protocolListenerProvider = ScopedProvider.create(LocationServiceFactory.create(builder.appModule, this.locationManagerProvider));
        // Combines the scoped P2P connector, Wi-Fi controller, protocol listener and task status,
        // all assigned earlier.
        this.connectPresenterProvider = ConnectFactory.create(builder.presenterFactory, this.contextProvider, this.wifiP2pConnectorProvider, this.wifiControllerProvider, this.protocolListenerProvider, this.taskStatusProvider);
        this.switchOldDevicePresenterProvider = SetupPresenterFactory.create(builder.presenterFactory, this.appSettingsProvider);
    }

    /**
     * Second construction pass. It may read any field from initializeProviders, and it adds the
     * remaining presenters plus every MembersInjector, each receiving providers rather than
     * instances.
     */
    private void initializeReceivers(final Builder builder) {
        // Scoped, but only the backup selection presenter on the next line consumes it.
        this.backupInfoProvider = ScopedProvider.create(StorageFactory.create(builder.servicesModule, this.contextProvider));
        this.backupSelectionPresenterProvider = RestoreViewModelFactory.create(builder.presenterFactory, this.contextProvider, this.eventBusProvider, this.appManagerProvider, this.backupControllerProvider, this.backupInfoProvider);
        this.chooseBackupModePresenterProvider = BackupFactory.create(builder.presenterFactory, this.appSettingsProvider, this.permissionCheckerProvider, this.backupControllerProvider, this.eventBusProvider);
        // Only the restore backup presenter, two lines down, uses this clear process.
        this.clearProcessProvider = ScopedProvider.create(ProvidesClearProcessFactory.create(builder.servicesModule, this.contextProvider, this.appSettingsProvider));
        this.restoreBackupPresenterProvider = RestoreHelperFactory.create(builder.presenterFactory, this.appManagerProvider, this.eventBusProvider, this.appSettingsProvider, this.backupControllerProvider, this.clearProcessProvider);
        this.restorePresenterProvider = RestoreFactory.create(builder.presenterFactory, this.eventBusProvider, this.serviceLifecycleProvider, this.protocolControllerProvider, this.backupControllerProvider);
        // All four selection fragment injectors below share this one scoped SelectionGrouper.
        this.selectionGrouperProvider = ScopedProvider.create(StorageRepositoryFactory.create(builder.repositoryModule2, this.contextProvider));
        // The four injectors from here differ only in the fragment type they fill. Each is built
        // from selectionGrouperProvider alone.
        this.groupSelectionFragmentMembersInjector = TransferMessageMembersInjector.create(this.selectionGrouperProvider);
        this.expandableSelectionFragmentMembersInjector = TransferStateMembersInjector.create(this.selectionGrouperProvider);
        this.itemSelectionFragmentMembersInjector = TransferStateReceivingMembersInjector.create(this.selectionGrouperProvider);
        this.albumSelectionFragmentMembersInjector = TransferStateSendingMembersInjector.create(this.selectionGrouperProvider);
        // The debug activity receives only AppSettings.
        this.debugActivityMembersInjector = ServiceMembersInjector.create(this.appSettingsProvider);
        // Unlike the other scoped providers, this one wraps a factory instance obtained from
        // PayloadFactory.getInstance(), with no module or provider inputs.
        this.crashReporterProvider = ScopedProvider.create(PayloadFactory.getInstance());
        this.entryPointActivityMembersInjector = EntryPointActivityMembersInjector.create(this.appSettingsProvider, this.crashReporterProvider);
        // The welcome presenter reuses the scoped transfer protocol and transfer writer from the
        // first pass.
        this.welcomePresenterProvider = WelcomeScreenFactory.create(builder.presenterFactory, this.appSettingsProvider, this.transferProtocolProvider, this.transferWriterProvider);
        // The welcome activity injector gets appSettings plus the unscoped welcome presenter
        // provider, so the presenter comes from a factory call at injection time.
        this.welcomeActivityMembersInjector = WelcomeActivityMembersInjector.create(this.appSettingsProvider, this.welcomePresenterProvider);
        this.moreInfoTutorialPresenterProvider = MoreOptionsFactory.create(builder.presenterFactory, this.appSettingsProvider);
        this.moreInfoTutorialActivityMembersInjector = MoreInfoTutorialActivityMembersInjector.create(this.appSettingsProvider, this.moreInfoTutorialPresenterProvider);
        this.connectDevicesPresenterProvider = SetupStepFactory.create(builder.presenterFactory, this.appSettingsProvider);
        this.setupCommunicationFlowActivityMembersInjector = SetupCommunicationFlowActivityMembersInjector.create(this.appSettingsProvider, this.connectDevicesPresenterProvider);
        // The receive, send and create-backup activity injectors take the same three providers.
        // The restore backup activity injector takes only appSettings.
        this.receiveDataActivityMembersInjector = ReceiveDataActivityMembersInjector.create(this.appSettingsProvider, this.eventBusProvider, this.appManagerProvider);
        this.sendDataActivityMembersInjector = SendDataActivityMembersInjector.create(this.appSettingsProvider, this.eventBusProvider, this.appManagerProvider);
        this.createBackupActivityMembersInjector = CreateBackupActivityMembersInjector.create(this.appSettingsProvider, this.eventBusProvider, this.appManagerProvider);
        this.restoreBackupActivityMembersInjector = RestoreBackupActivityMembersInjector.create(this.appSettingsProvider);
        // The receive service gets the shared transfer protocol, file repository and notification
        // provider.
        this.receiveDataServiceMembersInjector = ReceiveDataServiceInjector.create(this.transferProtocolProvider, this.fileRepositoryProvider, this.notificationProviderProvider);
        // Twelve providers by position, including the per-category backup repositories and the
        // transfer writer, all from the first pass.
        this.sendDataServiceMembersInjector = SendDataServiceInjector.create(this.backupListenerProvider, this.transferWriterProvider, this.backupContactProvider, this.backupCalendarProvider, this.calendarEventProvider, this.backupCallProvider, this.smsProvider, this.settingsItemProvider, this.appSettingsProvider,
                this.persisterFacadeProvider, this.taskManagerProvider, this.notificationProviderProvider);
        // The restore data service gets the restore controller with its fifteen inputs, plus
        // appSettings and notifications.
        this.restoreDataServiceMembersInjector = RestoreDataServiceInjector.create(this.restoreControllerProvider, this.appSettingsProvider, this.notificationProviderProvider);
        this.installDataServiceMembersInjector = InstallDataServiceInjector.create(this.appSettingsProvider, this.backupListenerProvider, this.notificationProviderProvider);
        // Two inputs: the shared file cleaner and the notification provider.
        this.clearDataServiceMembersInjector = ClearDataServiceInjector.create(this.fileCleanerProvider, this.notificationProviderProvider);
        // Four providers. Note that the restore service injector two lines down takes the same
        // kinds of providers in a different order, so each call must match its own injector's
        // parameter order.
        this.createBackupServiceMembersInjector = CreateBackupServiceInjector.create(this.backupListenerProvider, this.appSettingsProvider, this.notificationProviderProvider, this.protocolControllerProvider);
        // The desktop variant adds eventBus, serviceLifecycle and encryptionToggle to the four
        // providers the plain backup service gets. The desktop restore injector below does the
        // same.
        this.createDesktopBackupServiceMembersInjector = CreateDesktopBackupServiceInjector.create(this.backupListenerProvider, this.appSettingsProvider, this.notificationProviderProvider, this.protocolControllerProvider, this.eventBusProvider, this.serviceLifecycleProvider, this.encryptionToggleProvider);
        this.restoreBackupServiceMembersInjector = RestoreBackupServiceInjector.create(this.backupListenerProvider, this.notificationProviderProvider, this.appSettingsProvider, this.protocolControllerProvider);
        this.restoreDesktopBackupServiceMembersInjector = RestoreDesktopBackupServiceInjector.create(this.backupListenerProvider, this.notificationProviderProvider, this.appSettingsProvider, this.protocolControllerProvider, this.eventBusProvider, this.serviceLifecycleProvider, this.encryptionToggleProvider);
        // Debug page injectors: three pages receive appSettings (ClearDataPage also gets
        // fileRepository), TrackingPage gets the tracker and BackupPage gets the encryption
        // toggle.
        this.deviceTypePageMembersInjector = SessionMembersInjector.create(this.appSettingsProvider);
        this.graphModePageMembersInjector = ConfigMembersInjector.create(this.appSettingsProvider);
        this.clearDataPageMembersInjector = SettingsMembersInjector.create(this.appSettingsProvider, this.fileRepositoryProvider);
        this.trackingPageMembersInjector = BusinessMembersInjector.create(this.trackerProvider);
        this.backupPageMembersInjector = DataAccessMembersInjector.create(this.encryptionToggleProvider);
    }

    /**
     * Each call runs EntryPointFactory again, so two calls return two separate get() results that
     * share the scoped settings, backup controller, permission checker, toggle, tracker and app
     * manager.
     */
    @Override
    public EntryPointContract.Presenter getEntryPointSubcomponent() {
        return this.entryPointPresenterProvider.get();
    }

    /**
     * The injectSdkInjectable overloads are chosen at compile time from the argument's static
     * type. A page held as a supertype would not match any of these overloads.
     */
    @Override
    public void injectSdkInjectable(final DebugActivity activity) {
        this.debugActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Fills the device type page's members from appSettingsProvider only.
     */
    @Override
    public void injectSdkInjectable(final DeviceTypePage page) {
        this.deviceTypePageMembersInjector.injectMembers(page);
    }

    /**
     * Fills the graph mode page's members from appSettingsProvider only.
     */
    @Override
    public void injectSdkInjectable(final GraphModePage page) {
        this.graphModePageMembersInjector.injectMembers(page);
    }

    /**
     * Fills the clear data page's members from appSettings and fileRepository.
     */
    @Override
    public void injectSdkInjectable(final ClearDataPage page) {
        this.clearDataPageMembersInjector.injectMembers(page);
    }

    /**
     * Fills the tracking page's members from the shared tracker.
     */
    @Override
    public void injectSdkInjectable(final TrackingPage page) {
        this.trackingPageMembersInjector.injectMembers(page);
    }

    /**
     * Fills the backup page's members from the shared encryption toggle.
     */
    @Override
    public void injectSdkInjectable(final BackupPage page) {
        this.backupPageMembersInjector.injectMembers(page);
    }

    /**
     * The service receives the same protocol controller, backup listener and notification provider
     * as every other backup service.
     */
    @Override
    public void injectCreateBackupService(final CreateBackupService instance) {
        this.createBackupServiceMembersInjector.injectMembers(instance);
    }

    /**
     * In addition to the plain backup inputs, the desktop service gets the event bus, service
     * lifecycle and encryption toggle.
     */
    @Override
    public void injectCreateDesktopBackupService(final CreateDesktopBackupService instance) {
        this.createDesktopBackupServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Four inputs, matching those of the plain create-backup service.
     */
    @Override
    public void injectRestoreBackupService(final RestoreBackupService instance) {
        this.restoreBackupServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Seven inputs, matching those of the desktop create-backup service.
     */
    @Override
    public void injectRestoreDesktopBackupService(final RestoreDesktopBackupService instance) {
        this.restoreDesktopBackupServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects the shared restore controller together with appSettings and notifications.
     */
    @Override
    public void injectRestoreDataService(final RestoreDataService instance) {
        this.restoreDataServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects the file cleaner and the notification provider.
     */
    @Override
    public void injectClearDataService(final ClearDataService instance) {
        this.clearDataServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings, the backup listener and notifications.
     */
    @Override
    public void injectInstallDataService(final InstallDataService instance) {
        this.installDataServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects the transfer protocol, the file repository and notifications.
     */
    @Override
    public void injectReceiveDataService(final ReceiveDataService instance) {
        this.receiveDataServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects twelve dependencies, most of them scoped repositories shared with the protocol
     * controller.
     */
    @Override
    public void injectSendDataService(final SendDataService instance) {
        this.sendDataServiceMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings, the event bus and the app manager.
     */
    @Override
    public void injectCreateBackupActivity(final CreateBackupActivity instance) {
        this.createBackupActivityMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings and the crash reporter from the scoped PayloadFactory wrapper.
     */
    @Override
    public void injectEntryPointActivity(final EntryPointActivity instance) {
        this.entryPointActivityMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings and the tutorial presenter provider.
     */
    @Override
    public void injectMoreInfoTutorialActivity(final MoreInfoTutorialActivity instance) {
        this.moreInfoTutorialActivityMembersInjector.injectMembers(instance);
    }

    /**
     * Injects the same three inputs as the send and create-backup activities.
     */
    @Override
    public void injectReceiveDataActivity(final ReceiveDataActivity instance) {
        this.receiveDataActivityMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings only.
     */
    @Override
    public void injectRestoreBackupActivity(final RestoreBackupActivity instance) {
        this.restoreBackupActivityMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings and the connect devices presenter provider.
     */
    @Override
    public void injectSetupCommunicationFlowActivity(final SetupCommunicationFlowActivity activity) {
        this.setupCommunicationFlowActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Injects appSettings, the event bus and the app manager.
     */
    @Override
    public void injectSendDataActivity(final SendDataActivity activity) {
        this.sendDataActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Injects the shared selection grouper.
     */
    @Override
    public void injectAlbumSelectionFragment(final AlbumSelectionFragment instance) {
        this.albumSelectionFragmentMembersInjector.injectMembers(instance);
    }

    /**
     * No field backs this fragment. The no-op injector does nothing with the instance, so calling
     * this method leaves the fragment unchanged.
     */
    @Override
    public void injectImageSelectionFragment(final ImageSelectionFragment instance) {
        // Nothing to inject into this fragment
        MembersInjectors.noOp().injectMembers(instance);
    }

    /**
     * Overload for the itemselection package's GroupSelectionFragment. The overload at the end of
     * this group takes the selection package's class of the same simple name.
     */
    @Override
    public void injectGroupSelectionFragment(final de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment instance) {
        this.itemSelectionFragmentMembersInjector.injectMembers(instance);
    }

    /**
     * Injects the shared selection grouper.
     */
    @Override
    public void injectExpandableSelectionFragment(final ExpandableSelectionFragment instance) {
        this.expandableSelectionFragmentMembersInjector.injectMembers(instance);
    }

    /**
     * Overload for the selection package's GroupSelectionFragment. It also receives the shared
     * selection grouper, through its own injector.
     */
    @Override
    public void injectGroupSelectionFragment(final GroupSelectionFragment instance) {
        this.groupSelectionFragmentMembersInjector.injectMembers(instance);
    }

    /**
     * Injects appSettings and the welcome presenter provider.
     */
    @Override
    public void injectWelcomeActivity(final WelcomeActivity activity) {
        this.welcomeActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Unscoped, so each call creates the presenter again through WelcomeViewModelFactory, using
     * only appSettings.
     */
    @Override
    public WelcomeContract.AppInfoPresenter getWelcomeSubcomponent() {
        return this.appInfoPresenterProvider.get();
    }

    /**
     * Built from presenterFactory alone, so each call goes back to MoreFactory.
     */
    @Override
    public MoreInfoPageContract.MoreInfoPagePresenter getMoreInfoSubcomponent() {
        return this.moreInfoPagePresenterProvider.get();
    }

    /**
     * Each call runs MorePresenterFactory with the shared appSettings.
     */
    @Override
    public SwipeDialogContract.SwipeDialogPresenter getMoreInfoTutorialSubcomponent() {
        return this.swipeDialogPresenterProvider.get();
    }

    /**
     * Built from presenterFactory alone; each call goes back to the factory.
     */
    @Override
    public StartContract.StartPresenter getStartSubcomponent() {
        return this.startPresenterProvider.get();
    }

    /**
     * Each call builds from context, appSettings, the permission checker and the tracker.
     */
    @Override
    public DeviceModeContract.DeviceModePresenter getSetupSubcomponent() {
        return this.deviceModePresenterProvider.get();
    }

    /**
     * Each call runs TransferFactory over eleven providers. The category aggregate it receives is
     * itself unscoped.
     */
    @Override
    public DataSelectContract.DataSelectPresenter getTransferDetailSubcomponent() {
        return this.dataSelectPresenterProvider.get();
    }

    /**
     * Each call builds from context, the event bus and the P2P connection callbacks.
     */
    @Override
    public ReceiveInfoContract.ReceivePresenter getReceiveDataDetailSubcomponent() {
        return this.receivePresenterProvider.get();
    }

    /**
     * Each call builds from the event bus, the P2P callbacks, appSettings and the tracker.
     */
    @Override
    public TransferContract.TransferPresenter getTransferFragmentSubcomponent() {
        return this.transferPresenterProvider.get();
    }

    /**
     * Returns the ui.backup BackupPresenter; the restore flow's presenter of the same simple name
     * is returned by getRestoreBackupSubcomponent.
     */
    @Override
    public BackupContract.BackupPresenter getCreateBackupSubcomponent() {
        return this.backupPresenterProvider.get();
    }

    /**
     * Each call builds from the shared app manager, appSettings and event bus.
     */
    @Override
    public CancelContract.CancelPresenter getCommonSubcomponent() {
        return this.cancelPresenterProvider.get();
    }

    /**
     * Each call builds from seven providers, including two persisters passed directly.
     */
    @Override
    public ReceiveContract.ReceivePresenter getReceiveSubcomponent() {
        return this.receiveScreenPresenterProvider.get();
    }

    /**
     * Each call builds from context, the app manager and the tracker.
     */
    @Override
    public SendFinishContract.SendPresenter getFinishSubcomponent() {
        return this.sendFinishPresenterProvider.get();
    }

    /**
     * Each call runs FinishDetailsFactory over eight providers.
     */
    @Override
    public ReceiveFinishContract.FinishPresenter getFinishStatusSubcomponent() {
        return this.receiveFinishPresenterProvider.get();
    }

    /**
     * Each call builds from context and the shared app manager.
     */
    @Override
    public FinishContract.FinishPresenter getFinishDialogSubcomponent() {
        return this.finishPresenterProvider.get();
    }

    /**
     * Each call builds from context, the storage helper, appSettings, the app manager and the
     * tracker.
     */
    @Override
    public TransferOverviewContract.TransferOverviewPresenter getFinishResultSubcomponent() {
        return this.transferOverviewPresenterProvider.get();
    }

    /**
     * Each call builds from context, appSettings, the storage helper, the event bus and task
     * status.
     */
    @Override
    public OverviewContract.OverviewPresenter getFinishErrorSubcomponent() {
        return this.overviewPresenterProvider.get();
    }

    /**
     * Built from presenterFactory alone; each call goes back to CloudFactory.
     */
    @Override
    public CloudContract.CloudPresenterContract getCloudSubcomponent() {
        return this.cloudPresenterProvider.get();
    }

    /**
     * Each call builds from context, the shared cloud repository and the content picker.
     */
    @Override
    public UploadContract.UploadPresenter getCloudLoginSubcomponent() {
        return this.uploadPresenterProvider.get();
    }

    /**
     * Each call builds from context, the permission checker and the shared cloud repository.
     */
    @Override
    public DownloadContract.DownloadPresenter getCloudSetupSubcomponent() {
        return this.downloadPresenterProvider.get();
    }

    /**
     * Each call builds from context, the P2P connector, the Wi-Fi controller, the protocol
     * listener and task status.
     */
    @Override
    public ConnectPresenter getConnectSubcomponent() {
        return this.connectPresenterProvider.get();
    }

    /**
     * Each call runs SetupPresenterFactory with appSettings only.
     */
    @Override
    public SwitchOldDeviceContract.SwitchOldDevicePresenter getSetupFlowSubcomponent() {
        return this.switchOldDevicePresenterProvider.get();
    }

    /**
     * Each call builds from context, the event bus, the app manager, the backup controller and the
     * backup info provider.
     */
    @Override
    public BackupSelectionContract.BackupSelectionPresenter getRestoreSubcomponent() {
        return this.backupSelectionPresenterProvider.get();
    }

    /**
     * Each call builds from appSettings, the permission checker, the backup controller and the
     * event bus.
     */
    @Override
    public ChooseBackupModeContract.ChooseBackupModePresenter getBackupSubcomponent() {
        return this.chooseBackupModePresenterProvider.get();
    }

    /**
     * Each call builds from the app manager, the event bus, appSettings, the backup controller and
     * the clear process.
     */
    @Override
    public de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter getRestoreBackupSubcomponent() {
        return this.restoreBackupPresenterProvider.get();
    }

    /**
     * Each call builds from the event bus, the service lifecycle, the protocol controller and the
     * backup controller.
     */
    @Override
    public RestoreContract.RestorePresenter getRestoreDataSubcomponent() {
        return this.restorePresenterProvider.get();
    }

    /**
     * Holds the ten modules the constructor reads directly. Only appModule has a setter, so the
     * other nine are null until build() fills them.
     */
    public static final class Builder {
        private AppModule appModule;
        private ServicesModule servicesModule;
        private BusinessModule businessModule;
        private RepositoryModule repositoryModule;
        private BusinessModule2 businessModule2;
        private RepositoryModule2 repositoryModule2;
        private RestoreModule restoreModule;
        private ConnectivityModule connectivityModule;
        private PresenterFactory presenterFactory;
        private RetrofitModule retrofitModule;

        /**
         * Private: instances come only from DaggerDIComponent.builder().
         */
        private Builder() {
        }

        /**
         * Returns the component as its DIComponent supertype. For example,
         * builder().appModule(m).build() creates the nine remaining modules with their no-argument
         * constructors and then wires one graph. Calling build() a second time reuses those same
         * module objects but returns a new component with its own scoped instances.
         */
        public DIComponent build() {
            // appModule cannot be defaulted. Without it this throws IllegalStateException, with a
            // message made of AppModule's canonical class name followed by " must be set".
            if (this.appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            // With no setter for this field, or for the eight below it, on a first build() each
            // check finds null and creates the module with its no-argument constructor.
            if (this.servicesModule == null) {
                this.servicesModule = new ServicesModule();
            }
            if (this.businessModule == null) {
                this.businessModule = new BusinessModule();
            }
            if (this.repositoryModule == null) {
                this.repositoryModule = new RepositoryModule();
            }
            if (this.businessModule2 == null) {
                this.businessModule2 = new BusinessModule2();
            }
            if (this.repositoryModule2 == null) {
                this.repositoryModule2 = new RepositoryModule2();
            }
            if (this.restoreModule == null) {
                this.restoreModule = new RestoreModule();
            }
            if (this.connectivityModule == null) {
                this.connectivityModule = new ConnectivityModule();
            }
            if (this.presenterFactory == null) {
                this.presenterFactory = new PresenterFactory();
            }
            if (this.retrofitModule == null) {
                this.retrofitModule = new RetrofitModule();
            }
            // The new component reads the module fields from this builder during its constructor
            // and keeps no reference to the builder afterwards.
            return new DaggerDIComponent(this);
        }

        /**
         * checkNotNull throws right away on a null module, so the error shows up at this call
         * instead of at build(). Setting it again replaces the earlier value, and the method
         * returns this for chaining.
         */
        public Builder appModule(final AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }
}
