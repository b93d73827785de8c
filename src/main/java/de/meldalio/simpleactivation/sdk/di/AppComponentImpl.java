/*
 * Builds and holds the SDK's object graph. A single instance wires services, repositories,
 * presenters and members injectors out of ten modules, and hands them to activities, services,
 * fragments and debug pages through the SdkRootComponent methods. Builder.build() fills in default
 * modules, then the constructor runs initialize and initialize2, which create every provider in
 * dependency order and pass earlier provider fields into later factories. Providers wrapped in
 * ScopedProvider keep their first instance for the life of this component, so all consumers given
 * such a provider share one object; the other providers get no caching here. The inject and get
 * methods only delegate to these fields, so each of them works as soon as build() returns.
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
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer;
import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService;
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataServiceInjector;
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferStateFactory;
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
import de.meldalio.simpleactivation.sdk.debug.pages.TrackingPage;
import de.meldalio.simpleactivation.sdk.debug.pages.BusinessMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.GraphModePage;
import de.meldalio.simpleactivation.sdk.debug.pages.ConfigMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.BackupPage;
import de.meldalio.simpleactivation.sdk.debug.pages.DataAccessMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.DeviceTypePage;
import de.meldalio.simpleactivation.sdk.debug.pages.SessionMembersInjector;
import de.meldalio.simpleactivation.sdk.debug.pages.ClearDataPage;
import de.meldalio.simpleactivation.sdk.debug.pages.SettingsMembersInjector;
import de.meldalio.simpleactivation.sdk.network.ContentPicker;
import de.meldalio.simpleactivation.sdk.network.CrashReporter;
import de.meldalio.simpleactivation.sdk.network.PayloadFactory;
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.AccountAssigner;
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler;
import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;
import de.meldalio.simpleactivation.sdk.repository.SelectionListener;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudEndpoint;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup;
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps;
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource;
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersister;
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersister;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister;
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister;
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract;
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity;
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract;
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
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoContract;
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
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.TransferStateSendingMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.ImageSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.TransferStateReceivingMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivityMembersInjector;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppComponentImpl extends DIComponent implements SdkRootComponent {
  /**
   * Not wrapped in ScopedProvider, so consumers get whatever ContextFactory yields from appModule
   * on each get(). Many factories below take this provider, which is why it is the first field
   * assigned in initialize.
   */
  private Provider<Context> contextProvider;

  /**
   * Scoped, so the controllers, presenters, activity injectors, service injectors and debug pages
   * that receive this provider all share one AppSettings object.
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

  private Provider<SmsPersister> smsPersisterProvider;

  private Provider<SettingsPersister> settingsPersisterProvider;

  private Provider<PersisterFacade> persisterFacadeProvider;

  /**
   * Scoped, so presenters, activity injectors and the desktop backup service injectors that take
   * it share one EventBus instance from this component.
   */
  private Provider<EventBus> eventBusProvider;

  private Provider<NotificationManager> notificationManagerProvider;

  private Provider<NotificationProvider> notificationProviderProvider;

  private Provider<BackupListener> backupListenerProvider;

  private Provider<UriCallback> uriCallbackProvider;

  private Provider<AccountManager> accountManagerProvider;

  private Provider<AccountAssigner> accountAssignerProvider;

  private Provider<ContactGroupsSource> contactGroupsSourceProvider;

  private Provider<ContactRestoreOps> contactRestoreOpsProvider;

  private Provider<SizeProvider> sizeProviderProvider;

  private Provider<BackupContactProvider> backupContactProviderProvider;

  private Provider<CalendarLookup> calendarLookupProvider;

  private Provider<EventRestorer> eventRestorerProvider;

  private Provider<CalendarEventProvider> calendarEventProviderProvider;

  private Provider<BatchRestorer> batchRestorerProvider;

  private Provider<SmsBatchRestorer> smsBatchRestorerProvider;

  private Provider<AudioManager> audioManagerProvider;

  private Provider<WallpaperManager> wallpaperManagerProvider;

  private Provider<BitmapStore> bitmapStoreProvider;

  private Provider<SettingsBatchRestorer> settingsBatchRestorerProvider;

  /**
   * Scoped and shared by the restore controller, the transfer protocol and writer, both backup
   * protocols, the backup manager and the send-data service injector, so they all see the same
   * TaskManager2.
   */
  private Provider<TaskManager2> taskManagerProvider;

  /**
   * One of the few non-presenter providers left unscoped. The restore controller, transfer
   * protocol, transfer writer and both backup protocols each receive this provider, and this
   * component does not cache what it returns.
   */
  private Provider<Pausable> pausableProvider;

  private Provider<RestoreController> restoreControllerProvider;

  private Provider<TransferProtocol> transferProtocolProvider;

  private Provider<TransferWriter> transferWriterProvider;

  private Provider<FileCleaner> fileCleanerProvider;

  private Provider<ZipParamsConfigurer> zipParamsConfigurerProvider;

  private Provider<CreateBackupProtocol> createBackupProtocolProvider;

  private Provider<ZipPasswordApplier> zipPasswordApplierProvider;

  private Provider<RestoreBackupProtocol> restoreBackupProtocolProvider;

  private Provider<SelectionListener> selectionListenerProvider;

  private Provider<WifiP2pConnectionCallbacks> connectionCallbacksProvider;

  private Provider<WifiP2pConnector> wifiP2pConnectorProvider;

  private Provider<StatusCallback> statusCallbackProvider;

  private Provider<AppManager> appManagerProvider;

  private Provider<EntryPointContract.Presenter> entryPointPresenterProvider;

  private Provider<WelcomeContract.AppInfoPresenter> appInfoPresenterProvider;

  private Provider<MoreInfoPageContract.MoreInfoPagePresenter> moreInfoPagePresenterProvider;

  private Provider<SwipeDialogContract.SwipeDialogPresenter> swipeDialogPresenterProvider;

  private Provider<StartContract.StartPresenter> startPresenterProvider;

  private Provider<DeviceModeContract.DeviceModePresenter> deviceModePresenterProvider;

  private Provider<ImageBackupProvider> imageSourceProvider;

  private Provider<VideoBackupProvider> videoSourceProvider;

  private Provider<AudioBackupProvider> audioSourceProvider;

  private Provider<DocumentBackupProvider> documentSourceProvider;

  private Provider<BackupCalendarProvider> calendarProviderProvider;

  private Provider<AppBackupProvider> appSourceProvider;

  private Provider<BackupCallProvider> callLogProviderProvider;

  private Provider<SmsProvider> smsProviderProvider;

  private Provider<SettingsItemProvider> settingsProviderProvider;

  /**
   * Unscoped, although each of the sources it is built from is scoped. Repeated get() calls reach
   * AggregateRepositoryFactory each time, while the underlying sources stay single instances.
   */
  private Provider<CategoryInfoProvider> categoryRepositoryProvider;

  /**
   * Typed ServiceLifecycle and filled by UserSessionServiceFactory. The data-select and
   * restore-data presenters and both desktop backup service injectors share it.
   */
  private Provider<ServiceLifecycle> storageHelperProvider;

  /**
   * Typed ProtocolController and filled by ProvidesTransferManagerFactory. Being scoped, a single
   * instance serves the data-select and restore-data presenters and all four backup service
   * injectors.
   */
  private Provider<ProtocolController> backupManagerProvider;

  private Provider<DataSelectContract.DataSelectPresenter> dataSelectPresenterProvider;

  private Provider<ReceiveInfoContract.ReceivePresenter> receiveDataDetailPresenterProvider;

  private Provider<TransferContract.TransferPresenter> transferPresenterProvider;

  private Provider<BackupContract.BackupPresenter> createBackupPresenterProvider;

  private Provider<CancelContract.CancelPresenter> cancelPresenterProvider;

  private Provider<WriteSettingsHandler> resultRepositoryProvider;

  private Provider<ReceiveContract.ReceivePresenter> receivePresenterProvider;

  private Provider<SendFinishContract.SendPresenter> sendFinishPresenterProvider;

  /**
   * Fully qualified because the imported simple name StatusCallback refers to the business
   * package, which is the type held by statusCallbackProvider. This field holds the network
   * package's StatusCallback, a different type.
   */
  private Provider<de.meldalio.simpleactivation.sdk.network.StatusCallback> deviceHelperProvider;

  private Provider<PackageManager> packageManagerProvider;

  private Provider<TaskStatus> taskStatusProvider;

  private Provider<ReceiveFinishContract.FinishPresenter> receiveFinishPresenterProvider;

  private Provider<FinishContract.FinishPresenter> finishPresenterProvider;

  private Provider<TransferOverviewContract.TransferOverviewPresenter> transferOverviewPresenterProvider;

  private Provider<OverviewContract.OverviewPresenter> overviewPresenterProvider;

  private Provider<CloudContract.CloudPresenterContract> cloudPresenterProvider;

  /**
   * String provider from retrofitModule, read only by retrofitProvider as the input for building
   * the Retrofit instance.
   */
  private Provider<String> cloudApiBaseProvider;

  /**
   * Unscoped. The cloud endpoint provider built on it is scoped, so after the endpoint's first
   * instance is cached, later endpoint requests no longer reach this provider through that path.
   */
  private Provider<Retrofit> retrofitProvider;

  private Provider<CloudEndpoint> cloudEndpointProvider;

  private Provider<CloudRepository> cloudRepositoryProvider;

  private Provider<ContentPicker> contentPickerProvider;

  private Provider<UploadContract.UploadPresenter> uploadPresenterProvider;

  private Provider<DownloadContract.DownloadPresenter> downloadPresenterProvider;

  private Provider<WifiManager> wifiManagerProvider;

  private Provider<WifiP2pManager> wifiP2pManagerProvider;

  private Provider<WifiController> wifiControllerProvider;

  private Provider<LocationManager> locationManagerProvider;

  private Provider<ProtocolListener> protocolListenerProvider;

  private Provider<ConnectPresenter> connectPresenterProvider;

  private Provider<SwitchOldDeviceContract.SwitchOldDevicePresenter> switchOldDevicePresenterProvider;

  private Provider<BackupInfoProvider> backupInfoProviderProvider;

  private Provider<BackupSelectionContract.BackupSelectionPresenter> backupSelectionPresenterProvider;

  private Provider<ChooseBackupModeContract.ChooseBackupModePresenter> chooseBackupModePresenterProvider;

  private Provider<ClearProcess> clearProcessProvider;

  /**
   * Fully qualified because the imported simple name BackupContract refers to the ui.backup
   * package, which createBackupPresenterProvider uses. This one belongs to ui.restore.
   */
  private Provider<de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter> restoreBackupPresenterProvider;

  private Provider<RestoreContract.RestorePresenter> restoreDataPresenterProvider;

  private Provider<SelectionGrouper> selectionGrouperProvider;

  /**
   * Members injectors fill the fields of objects the platform creates itself, such as fragments,
   * activities, services and debug pages. Callers pass those objects to the inject methods below
   * after they exist; this component does not construct them.
   */
  private MembersInjector<GroupSelectionFragment> groupSelectionFragmentMembersInjector;

  private MembersInjector<ExpandableSelectionFragment> expandableSelectionFragmentMembersInjector;

  /**
   * Fully qualified because the imported GroupSelectionFragment is the transfer.selection one.
   * This injector handles the class of the same name in transfer.itemselection.
   */
  private MembersInjector<de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment> itemSelectionFragmentMembersInjector;

  private MembersInjector<AlbumSelectionFragment> albumSelectionFragmentMembersInjector;

  private MembersInjector<DebugActivity> debugActivityMembersInjector;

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

  /**
   * The field names here do not follow the page types. DeviceTypePage, GraphModePage,
   * ClearDataPage, TrackingPage and BackupPage are paired with these five injectors in
   * initialize2, and the injectSdkInjectable overloads use the same pairing.
   */
  private MembersInjector<DeviceTypePage> sessionPageMembersInjector;

  private MembersInjector<GraphModePage> configPageMembersInjector;

  private MembersInjector<ClearDataPage> settingsPageMembersInjector;

  private MembersInjector<TrackingPage> businessPageMembersInjector;

  private MembersInjector<BackupPage> dataAccessPageMembersInjector;

  /**
   * Private, so Builder.build() is the only way to create a component. initialize has to run
   * before initialize2, because the second half reads fields set by the first, such as
   * appSettingsProvider, appManagerProvider, transferProtocolProvider and backupManagerProvider.
   * If the two calls were swapped, those factories would receive null providers.
   */
  private AppComponentImpl(Builder builder) {
    assert builder != null;
    initialize(builder);
    initialize2(builder);
  }

  /**
   * Returns a new, empty Builder. appModule must be set on it before build(), which otherwise
   * throws.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assigns providers in strict dependency order. A factory receives the current value of each
   * field passed to it, so any field must be assigned on an earlier line than every factory that
   * takes it. For example, moving the fileRepositoryProvider assignment below the persister lines
   * would hand those six factories null. The suppression covers unchecked warnings from the
   * generic factory calls.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.contextProvider = ContextFactory.create(builder.appModule);
    // AppSettings depends only on the context. Most of the graph after this line takes
    // appSettingsProvider, so it has to stay second.
    this.appSettingsProvider = ScopedProvider.create(SettingsRepositoryFactory2.create(builder.appModule, contextProvider));
    this.backupControllerProvider = ScopedProvider.create(BackupControllerFactory.create(builder.servicesModule, contextProvider, appSettingsProvider));
    this.permissionCheckerProvider = ScopedProvider.create(ProvidesPermissionCheckerFactory.create(builder.coordinationModule, contextProvider));
    this.encryptionToggleProvider = ScopedProvider.create(DeviceInfoFactory.create(builder.appModule, appSettingsProvider));
    this.localBroadcastManagerProvider = ScopedProvider.create(LocalBroadcastManagerFactory.create(builder.appModule, contextProvider));
    // The tracker needs the LocalBroadcastManager provider assigned on the previous line, along
    // with the context and settings.
    this.trackerProvider = ScopedProvider.create(ProvidesTrackerFactory.create(builder.coordinationModule, contextProvider, localBroadcastManagerProvider, appSettingsProvider));
    // Filled by DeviceInfoFactory2 from the context. The six persister factories that follow take
    // it, as do restore, backup, cleaner and presenter factories further down, so this line must
    // stay above them.
    this.fileRepositoryProvider = ScopedProvider.create(DeviceInfoFactory2.create(builder.appModule, contextProvider));
    this.contactPersisterProvider = ScopedProvider.create(ConfigStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    this.calendarPersisterProvider = ScopedProvider.create(DeviceStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    this.calendarEventPersisterProvider = ScopedProvider.create(ActivationStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    this.callLogPersisterProvider = ScopedProvider.create(ProfileStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    this.smsPersisterProvider = ScopedProvider.create(TokenStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    this.settingsPersisterProvider = ScopedProvider.create(SimStoreFactory.create(builder.repositoryModule, fileRepositoryProvider));
    // The facade takes the file repository plus the six persister providers assigned just above.
    // Each of those is scoped, so the facade works on the same persister instances that other
    // consumers receive; for example, the receive presenter is also handed smsPersisterProvider
    // and settingsPersisterProvider.
    this.persisterFacadeProvider = ScopedProvider.create(RepositoryAggregateFactory.create(builder.repositoryModule, fileRepositoryProvider, contactPersisterProvider, calendarPersisterProvider, calendarEventPersisterProvider, callLogPersisterProvider, smsPersisterProvider, settingsPersisterProvider));
    this.eventBusProvider = ScopedProvider.create(ProvidesEventBusFactory.create(builder.coordinationModule));
    this.notificationManagerProvider = ScopedProvider.create(NotificationManagerFactory.create(builder.appModule, contextProvider));
    // Needs notificationManagerProvider from the line above. Several service injectors in
    // initialize2 receive this scoped provider and so share one NotificationProvider.
    this.notificationProviderProvider = ScopedProvider.create(NotificationServiceFactory.create(builder.appModule, contextProvider, appSettingsProvider, notificationManagerProvider));
    // TransferStateFactory.getInstance() is passed inline rather than stored, and it is called again
    // for the data-select presenter below. The two call sites get separate provider objects, so
    // nothing in this component ties their values together.
    this.backupListenerProvider = ScopedProvider.create(ProvidesBackupListenerFactory.create(builder.transferModule, contextProvider, eventBusProvider, appSettingsProvider, TransferStateFactory.getInstance(), notificationProviderProvider));
    this.uriCallbackProvider = ScopedProvider.create(DatabaseRepositoryFactory.create(builder.appModule, contextProvider));
    this.accountManagerProvider = ScopedProvider.create(ProvidesAccountManagerFactory.create(builder.appModule, contextProvider));
    // The account assigner is built from the account manager provider on the line above, so these
    // two lines must keep this order.
    this.accountAssignerProvider = ScopedProvider.create(AccountRepositoryFactory.create(builder.appModule, accountManagerProvider));
    this.contactGroupsSourceProvider = ScopedProvider.create(DeviceRepositoryFactory.create(builder.repositoryModule2, contextProvider));
    // Needs accountAssignerProvider and contactGroupsSourceProvider, which are assigned on the two
    // lines above, along with the file repository.
    this.contactRestoreOpsProvider = ScopedProvider.create(DeviceStatusRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, accountAssignerProvider, contactGroupsSourceProvider));
    // Takes only its module. The backup contact provider, calendar event provider, transfer
    // writer, create-backup protocol and several repositoryModule2 sources take it, and being
    // scoped they share one SizeProvider.
    this.sizeProviderProvider = ScopedProvider.create(StoreFactory.create(builder.repositoryModule2));
    this.backupContactProviderProvider = ScopedProvider.create(ActivationRepositoryFactory.create(builder.repositoryModule2, contextProvider, fileRepositoryProvider, sizeProviderProvider, contactGroupsSourceProvider));
    // This and the next restore-module factories, through settingsBatchRestorerProvider, each take
    // the context, the file repository and the backup listener, so all three must already be
    // assigned.
    this.calendarLookupProvider = ScopedProvider.create(SubscriptionRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, backupListenerProvider));
    this.eventRestorerProvider = ScopedProvider.create(BusinessRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, backupListenerProvider));
    this.calendarEventProviderProvider = ScopedProvider.create(CacheFactory.create(builder.repositoryModule2, contextProvider, sizeProviderProvider));
    this.batchRestorerProvider = ScopedProvider.create(ProvisioningRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, backupListenerProvider));
    this.smsBatchRestorerProvider = ScopedProvider.create(ContextRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, backupListenerProvider));
    this.audioManagerProvider = ScopedProvider.create(AudioManagerFactory.create(builder.appModule, contextProvider));
    this.wallpaperManagerProvider = ScopedProvider.create(WallpaperManagerFactory.create(builder.appModule, contextProvider));
    // Built from the wallpaper manager provider on the line above. Both the settings batch
    // restorer and the settings item provider receive it.
    this.bitmapStoreProvider = ScopedProvider.create(WallpaperServiceFactory.create(builder.appModule, wallpaperManagerProvider));
    // Needs three extra inputs beyond the other restorers: uriCallbackProvider,
    // audioManagerProvider and bitmapStoreProvider. All three are assigned earlier in this method.
    this.settingsBatchRestorerProvider = ScopedProvider.create(MediaRepositoryFactory.create(builder.restoreModule, contextProvider, fileRepositoryProvider, backupListenerProvider, uriCallbackProvider, audioManagerProvider, bitmapStoreProvider));
    this.taskManagerProvider = ScopedProvider.create(ProvidesTaskManagerFactory.create(builder.coordinationModule));
    this.pausableProvider = PhoneStateServiceFactory.create(builder.appModule, contextProvider);
    // The restore controller collects the context, listener, uri callback, every restore-module
    // restorer, the contact and calendar-event sources, the persister facade, the file repository,
    // the task manager and the pausable. Every one of them must be assigned above this line.
    this.restoreControllerProvider = ScopedProvider.create(RestoreServiceFactory.create(builder.restoreModule, contextProvider, backupListenerProvider, uriCallbackProvider, contactRestoreOpsProvider, backupContactProviderProvider, calendarLookupProvider, eventRestorerProvider, calendarEventProviderProvider, batchRestorerProvider, smsBatchRestorerProvider, settingsBatchRestorerProvider, persisterFacadeProvider, fileRepositoryProvider, taskManagerProvider, pausableProvider));
    this.transferProtocolProvider = ScopedProvider.create(TransferServiceFactory.create(builder.transferModule, backupListenerProvider, appSettingsProvider, taskManagerProvider, pausableProvider));
    // The writer differs from the transfer protocol above in taking sizeProviderProvider instead
    // of appSettingsProvider. Both share the same backup listener, task manager and pausable.
    this.transferWriterProvider = ScopedProvider.create(TransferRequestFactory.create(builder.transferModule, backupListenerProvider, sizeProviderProvider, taskManagerProvider, pausableProvider));
    // The file cleaner is used by the create-backup protocol, the backup manager and the
    // clear-data service injector. It must stay above all three.
    this.fileCleanerProvider = ScopedProvider.create(DependentServiceFactory.create(builder.appModule, fileRepositoryProvider, uriCallbackProvider, backupListenerProvider));
    // The zip params configurer and, two lines down, the zip password applier are built from
    // settings alone. They feed the create-backup and restore-backup protocols respectively.
    this.zipParamsConfigurerProvider = ScopedProvider.create(ProvidesZipParamsConfigurerFactory.create(builder.servicesModule, appSettingsProvider));
    this.createBackupProtocolProvider = ScopedProvider.create(CreateBackupProtocolFactory.create(builder.servicesModule, contextProvider, taskManagerProvider, pausableProvider, fileRepositoryProvider, backupListenerProvider, sizeProviderProvider, persisterFacadeProvider, fileCleanerProvider, zipParamsConfigurerProvider, uriCallbackProvider));
    this.zipPasswordApplierProvider = ScopedProvider.create(ProvidesZipPasswordApplierFactory.create(builder.servicesModule, appSettingsProvider));
    this.restoreBackupProtocolProvider = ScopedProvider.create(ProvidesRestoreBackupProtocolFactory.create(builder.servicesModule, contextProvider, taskManagerProvider, pausableProvider, backupListenerProvider, fileRepositoryProvider, appSettingsProvider, zipPasswordApplierProvider));
    this.selectionListenerProvider = ScopedProvider.create(PreferencesRepositoryFactory2.create(builder.appModule, contextProvider));
    // The connection callbacks must precede the connector and the business StatusCallback on the
    // next two lines, which both take it. Several presenters later also receive this same scoped
    // instance.
    this.connectionCallbacksProvider = ScopedProvider.create(ProvidesWifiP2pConnectionCallbacksFactory.create(builder.transferModule, contextProvider, appSettingsProvider));
    this.wifiP2pConnectorProvider = ScopedProvider.create(SessionManagerFactory.create(builder.wifiModule, appSettingsProvider, connectionCallbacksProvider));
    this.statusCallbackProvider = ScopedProvider.create(DeviceManagerFactory.create(builder.wifiModule, contextProvider, connectionCallbacksProvider));
    // The app manager aggregates settings, the persister facade, the restore controller, both
    // transfer objects, both backup protocols, the listener, the selection listener and both wifi
    // objects. It sits after all of them, and many presenters and activity injectors below depend
    // on it.
    this.appManagerProvider = ScopedProvider.create(ProvidesAppManagerFactory.create(builder.coordinationModule, appSettingsProvider, persisterFacadeProvider, restoreControllerProvider, transferProtocolProvider, transferWriterProvider, createBackupProtocolProvider, restoreBackupProtocolProvider, backupListenerProvider, selectionListenerProvider, wifiP2pConnectorProvider, statusCallbackProvider));
    // Presenter providers from presenterFactory are not scoped. The entry-point presenter draws on
    // the backup controller, permission checker, encryption toggle, tracker and app manager.
    this.entryPointPresenterProvider = EntryPointFactory.create(builder.presenterFactory, appSettingsProvider, backupControllerProvider, permissionCheckerProvider, encryptionToggleProvider, trackerProvider, appManagerProvider);
    this.appInfoPresenterProvider = WelcomeViewModelFactory.create(builder.presenterFactory, appSettingsProvider);
    // Takes only the presenter module, as do the start presenter two lines down and the cloud
    // presenter later.
    this.moreInfoPagePresenterProvider = MoreFactory.create(builder.presenterFactory);
    this.swipeDialogPresenterProvider = MorePresenterFactory.create(builder.presenterFactory, appSettingsProvider);
    this.startPresenterProvider = StartPresenterFactory.create(builder.presenterFactory);
    this.deviceModePresenterProvider = SetupFactory.create(builder.presenterFactory, contextProvider, appSettingsProvider, permissionCheckerProvider, trackerProvider);
    this.imageSourceProvider = ScopedProvider.create(ConfigRepositoryFactory.create(builder.repositoryModule2, contextProvider));
    this.videoSourceProvider = ScopedProvider.create(CacheRepositoryFactory.create(builder.repositoryModule2, contextProvider));
    this.audioSourceProvider = ScopedProvider.create(PreferencesFactory.create(builder.repositoryModule2, contextProvider));
    this.documentSourceProvider = ScopedProvider.create(PreferencesRepositoryFactory.create(builder.repositoryModule2, contextProvider));
    // The calendar provider needs the calendar event provider and the size provider, both assigned
    // earlier in this method.
    this.calendarProviderProvider = ScopedProvider.create(SyncFactory.create(builder.repositoryModule2, contextProvider, calendarEventProviderProvider, sizeProviderProvider));
    this.appSourceProvider = ScopedProvider.create(StorageFactory2.create(builder.repositoryModule2, contextProvider));
    this.callLogProviderProvider = ScopedProvider.create(SettingsRepositoryFactory.create(builder.repositoryModule2, contextProvider, sizeProviderProvider));
    this.smsProviderProvider = ScopedProvider.create(ProfileRepositoryFactory.create(builder.repositoryModule2, contextProvider, sizeProviderProvider));
    // The settings item provider needs audioSourceProvider from a few lines above, plus the audio
    // manager and bitmap store. The audio source is therefore shared between it and the category
    // repository.
    this.settingsProviderProvider = ScopedProvider.create(AudioRepositoryFactory.create(builder.repositoryModule2, contextProvider, fileRepositoryProvider, sizeProviderProvider, audioSourceProvider, audioManagerProvider, bitmapStoreProvider));
    // Combines the context, the ten repositoryModule2 sources assigned above and the file
    // repository, so it must come after the last of them.
    this.categoryRepositoryProvider = AggregateRepositoryFactory.create(builder.repositoryModule2, contextProvider, imageSourceProvider, videoSourceProvider, audioSourceProvider, documentSourceProvider, backupContactProviderProvider, calendarProviderProvider, appSourceProvider, callLogProviderProvider, smsProviderProvider, settingsProviderProvider, fileRepositoryProvider);
    this.storageHelperProvider = ScopedProvider.create(UserSessionServiceFactory.create(builder.appModule, contextProvider, eventBusProvider));
    // Needs both backup protocols, the task manager, the file repository, the persister facade,
    // six scoped sources, the uri callback, the file cleaner and settings, all of which are
    // assigned earlier.
    this.backupManagerProvider = ScopedProvider.create(ProvidesTransferManagerFactory.create(builder.servicesModule, createBackupProtocolProvider, restoreBackupProtocolProvider, taskManagerProvider, fileRepositoryProvider, persisterFacadeProvider, backupContactProviderProvider, calendarProviderProvider, calendarEventProviderProvider, callLogProviderProvider, smsProviderProvider, settingsProviderProvider, uriCallbackProvider, fileCleanerProvider, appSettingsProvider));
    // Apart from the inline TransferStateFactory argument, the data-select presenter needs the
    // category repository, connection callbacks, backup controller, tracker, file repository,
    // event bus, service lifecycle and backup manager.
    this.dataSelectPresenterProvider = TransferFactory.create(builder.presenterFactory, contextProvider, categoryRepositoryProvider, connectionCallbacksProvider, backupControllerProvider, TransferStateFactory.getInstance(), appSettingsProvider, trackerProvider, fileRepositoryProvider, eventBusProvider, storageHelperProvider, backupManagerProvider);
    this.receiveDataDetailPresenterProvider = ReceiveInfoFactory.create(builder.presenterFactory, contextProvider, eventBusProvider, connectionCallbacksProvider);
    this.transferPresenterProvider = TransferScreenFactory.create(builder.presenterFactory, eventBusProvider, connectionCallbacksProvider, appSettingsProvider, trackerProvider);
    this.createBackupPresenterProvider = BackupViewModelFactory.create(builder.presenterFactory, eventBusProvider, backupControllerProvider, appSettingsProvider);
    this.cancelPresenterProvider = ActivationViewModelFactory.create(builder.presenterFactory, appManagerProvider, appSettingsProvider, eventBusProvider);
    // Assigned before the receive presenter on the next line and the receive-finish presenter
    // below, because both take it.
    this.resultRepositoryProvider = ScopedProvider.create(AccountRepositoryFactory2.create(builder.appModule, contextProvider, appSettingsProvider));
    this.receivePresenterProvider = ReceiveScreenFactory.create(builder.presenterFactory, contextProvider, eventBusProvider, appSettingsProvider, smsPersisterProvider, settingsPersisterProvider, resultRepositoryProvider);
    this.sendFinishPresenterProvider = FinishScreenFactory.create(builder.presenterFactory, contextProvider, appManagerProvider, trackerProvider);
    this.deviceHelperProvider = ScopedProvider.create(StorageHelperFactory.create(builder.appModule, contextProvider));
    this.packageManagerProvider = ScopedProvider.create(PackageManagerFactory2.create(builder.appModule, contextProvider));
    // Built from the PackageManager provider on the line above. The receive-finish, overview and
    // connect presenters receive it.
    this.taskStatusProvider = ScopedProvider.create(PackageManagerFactory.create(builder.appModule, packageManagerProvider));
    this.receiveFinishPresenterProvider = FinishDetailsFactory.create(builder.presenterFactory, contextProvider, fileRepositoryProvider, appSettingsProvider, deviceHelperProvider, eventBusProvider, resultRepositoryProvider, taskStatusProvider, trackerProvider);
    this.finishPresenterProvider = FinishViewModelFactory.create(builder.presenterFactory, contextProvider, appManagerProvider);
    this.transferOverviewPresenterProvider = FinishSummaryFactory.create(builder.presenterFactory, contextProvider, deviceHelperProvider, appSettingsProvider, appManagerProvider, trackerProvider);
    this.overviewPresenterProvider = FinishFactory.create(builder.presenterFactory, contextProvider, appSettingsProvider, deviceHelperProvider, eventBusProvider, taskStatusProvider);
    this.cloudPresenterProvider = CloudFactory.create(builder.presenterFactory);
    // The cloud chain runs in this order: base string, then an unscoped Retrofit, then a scoped
    // endpoint, then a scoped CloudRepository. The upload and download presenters both take the
    // repository.
    this.cloudApiBaseProvider = ConfigStringFactory.create(builder.retrofitModule);
    this.retrofitProvider = RetrofitFactory.create(builder.retrofitModule, cloudApiBaseProvider);
    this.cloudEndpointProvider = ScopedProvider.create(RepositoryFactory.create(builder.retrofitModule, retrofitProvider));
    this.cloudRepositoryProvider = ScopedProvider.create(CloudRepositoryFactory.create(builder.retrofitModule, cloudEndpointProvider));
    // Unscoped content picker used only by the upload presenter.
    this.contentPickerProvider = NetworkHelperFactory.create(builder.appModule, contextProvider);
    this.uploadPresenterProvider = CloudScreenFactory.create(builder.presenterFactory, contextProvider, cloudRepositoryProvider, contentPickerProvider);
    this.downloadPresenterProvider = CloudAccountFactory.create(builder.presenterFactory, contextProvider, permissionCheckerProvider, cloudRepositoryProvider);
    this.wifiManagerProvider = ScopedProvider.create(WifiManagerFactory.create(builder.appModule, contextProvider));
    this.wifiP2pManagerProvider = ScopedProvider.create(WifiP2pManagerFactory.create(builder.appModule, contextProvider));
    // The wifi controller needs the wifi and wifi P2P manager providers from the two lines above.
    this.wifiControllerProvider = ScopedProvider.create(NetworkConnectionServiceFactory.create(builder.appModule, contextProvider, wifiManagerProvider, wifiP2pManagerProvider));
    this.locationManagerProvider = ScopedProvider.create(LocationManagerFactory.create(builder.appModule, contextProvider));
    // The protocol listener is built from the location manager provider on the line above. The
    // connect presenter on the next line takes it.
    this.protocolListenerProvider = ScopedProvider.create(LocationServiceFactory.create(builder.appModule, locationManagerProvider));
    this.connectPresenterProvider = ConnectFactory.create(builder.presenterFactory, contextProvider, wifiP2pConnectorProvider, wifiControllerProvider, protocolListenerProvider, taskStatusProvider);
    this.switchOldDevicePresenterProvider = SetupPresenterFactory.create(builder.presenterFactory, appSettingsProvider);
    // Scoped backup info source from servicesModule. Its only consumer here is the
    // backup-selection presenter on the next line.
    this.backupInfoProviderProvider = ScopedProvider.create(StorageFactory.create(builder.servicesModule, contextProvider));
    this.backupSelectionPresenterProvider = RestoreViewModelFactory.create(builder.presenterFactory, contextProvider, eventBusProvider, appManagerProvider, backupControllerProvider, backupInfoProviderProvider);
  }

  /**
   * Continues the assignments of initialize and depends on it having run first. Every provider
   * read here, apart from the ones created in this method, comes from there.
   */
  @SuppressWarnings("unchecked")
  private void initialize2(final Builder builder) {
    this.chooseBackupModePresenterProvider = BackupFactory.create(builder.presenterFactory, appSettingsProvider, permissionCheckerProvider, backupControllerProvider, eventBusProvider);
    // The clear process must be assigned before the restore-backup presenter on the next line,
    // which takes it.
    this.clearProcessProvider = ScopedProvider.create(ProvidesClearProcessFactory.create(builder.servicesModule, contextProvider, appSettingsProvider));
    this.restoreBackupPresenterProvider = RestoreHelperFactory.create(builder.presenterFactory, appManagerProvider, eventBusProvider, appSettingsProvider, backupControllerProvider, clearProcessProvider);
    this.restoreDataPresenterProvider = RestoreFactory.create(builder.presenterFactory, eventBusProvider, storageHelperProvider, backupManagerProvider, backupControllerProvider);
    // One scoped SelectionGrouper is passed to all four fragment injectors below, so every
    // selection fragment gets the same instance.
    this.selectionGrouperProvider = ScopedProvider.create(StorageRepositoryFactory.create(builder.repositoryModule2, contextProvider));
    // The pairings are TransferMessageMembersInjector for the transfer.selection
    // GroupSelectionFragment, TransferStateMembersInjector for ExpandableSelectionFragment,
    // TransferStateReceivingMembersInjector for the itemselection GroupSelectionFragment, and
    // TransferStateSendingMembersInjector for AlbumSelectionFragment.
    this.groupSelectionFragmentMembersInjector = TransferMessageMembersInjector.create(selectionGrouperProvider);
    this.expandableSelectionFragmentMembersInjector = TransferStateMembersInjector.create(selectionGrouperProvider);
    this.itemSelectionFragmentMembersInjector = TransferStateReceivingMembersInjector.create(selectionGrouperProvider);
    this.albumSelectionFragmentMembersInjector = TransferStateSendingMembersInjector.create(selectionGrouperProvider);
    this.debugActivityMembersInjector = ServiceMembersInjector.create(appSettingsProvider);
    // PayloadFactory.getInstance() is wrapped in ScopedProvider, so the component keeps one
    // CrashReporter. The entry-point activity injector on the next line is its only consumer.
    this.crashReporterProvider = ScopedProvider.create(PayloadFactory.getInstance());
    this.entryPointActivityMembersInjector = EntryPointActivityMembersInjector.create(appSettingsProvider, crashReporterProvider);
    // This welcome presenter is reachable only through the welcome activity injector.
    // getWelcomeSubcomponent returns appInfoPresenterProvider instead, which is a different
    // presenter.
    this.welcomePresenterProvider = WelcomeScreenFactory.create(builder.presenterFactory, appSettingsProvider, transferProtocolProvider, transferWriterProvider);
    this.welcomeActivityMembersInjector = WelcomeActivityMembersInjector.create(appSettingsProvider, welcomePresenterProvider);
    // Reachable only through the tutorial activity injector on the next line.
    // getMoreInfoTutorialSubcomponent hands out the swipe-dialog presenter, not this one.
    this.moreInfoTutorialPresenterProvider = MoreOptionsFactory.create(builder.presenterFactory, appSettingsProvider);
    this.moreInfoTutorialActivityMembersInjector = MoreInfoTutorialActivityMembersInjector.create(appSettingsProvider, moreInfoTutorialPresenterProvider);
    // Likewise, the connect-devices presenter reaches callers only through the setup communication
    // flow activity injector.
    this.connectDevicesPresenterProvider = SetupStepFactory.create(builder.presenterFactory, appSettingsProvider);
    this.setupCommunicationFlowActivityMembersInjector = SetupCommunicationFlowActivityMembersInjector.create(appSettingsProvider, connectDevicesPresenterProvider);
    // The receive, send and create-backup activity injectors take the same three providers, so
    // they share settings, the event bus and the app manager.
    this.receiveDataActivityMembersInjector = ReceiveDataActivityMembersInjector.create(appSettingsProvider, eventBusProvider, appManagerProvider);
    this.sendDataActivityMembersInjector = SendDataActivityMembersInjector.create(appSettingsProvider, eventBusProvider, appManagerProvider);
    this.createBackupActivityMembersInjector = CreateBackupActivityMembersInjector.create(appSettingsProvider, eventBusProvider, appManagerProvider);
    this.restoreBackupActivityMembersInjector = RestoreBackupActivityMembersInjector.create(appSettingsProvider);
    this.receiveDataServiceMembersInjector = ReceiveDataServiceInjector.create(transferProtocolProvider, fileRepositoryProvider, notificationProviderProvider);
    // The send-data service injector takes the listener, the writer, six scoped sources, settings,
    // the persister facade, the task manager and the notification provider, all of which were
    // assigned earlier.
    this.sendDataServiceMembersInjector = SendDataServiceInjector.create(backupListenerProvider, transferWriterProvider, backupContactProviderProvider, calendarProviderProvider, calendarEventProviderProvider, callLogProviderProvider, smsProviderProvider, settingsProviderProvider, appSettingsProvider, persisterFacadeProvider, taskManagerProvider, notificationProviderProvider);
    this.restoreDataServiceMembersInjector = RestoreDataServiceInjector.create(restoreControllerProvider, appSettingsProvider, notificationProviderProvider);
    this.installDataServiceMembersInjector = InstallDataServiceInjector.create(appSettingsProvider, backupListenerProvider, notificationProviderProvider);
    this.clearDataServiceMembersInjector = ClearDataServiceInjector.create(fileCleanerProvider, notificationProviderProvider);
    this.createBackupServiceMembersInjector = CreateBackupServiceInjector.create(backupListenerProvider, appSettingsProvider, notificationProviderProvider, backupManagerProvider);
    // The desktop variants add the event bus, service lifecycle and encryption toggle to the
    // inputs of their plain counterparts. The restore-side pair two lines down follows the same
    // pattern.
    this.createDesktopBackupServiceMembersInjector = CreateDesktopBackupServiceInjector.create(backupListenerProvider, appSettingsProvider, notificationProviderProvider, backupManagerProvider, eventBusProvider, storageHelperProvider, encryptionToggleProvider);
    this.restoreBackupServiceMembersInjector = RestoreBackupServiceInjector.create(backupListenerProvider, notificationProviderProvider, appSettingsProvider, backupManagerProvider);
    this.restoreDesktopBackupServiceMembersInjector = RestoreDesktopBackupServiceInjector.create(backupListenerProvider, notificationProviderProvider, appSettingsProvider, backupManagerProvider, eventBusProvider, storageHelperProvider, encryptionToggleProvider);
    // Four debug page injectors take a single provider each. The settings-page injector also takes
    // the file repository.
    this.sessionPageMembersInjector = SessionMembersInjector.create(appSettingsProvider);
    this.configPageMembersInjector = ConfigMembersInjector.create(appSettingsProvider);
    this.settingsPageMembersInjector = SettingsMembersInjector.create(appSettingsProvider, fileRepositoryProvider);
    this.businessPageMembersInjector = BusinessMembersInjector.create(trackerProvider);
    this.dataAccessPageMembersInjector = DataAccessMembersInjector.create(encryptionToggleProvider);
  }

  /**
   * Returns whatever the unscoped entry-point presenter provider yields. Nothing in this component
   * caches the result, so each call reaches the factory again.
   */
  @Override
  public EntryPointContract.Presenter getEntryPointSubcomponent() {
    return entryPointPresenterProvider.get();
  }

  /**
   * These overloads are chosen at compile time by the argument's static type. Passing a page
   * through a variable of a wider type would not select the page-specific overload.
   */
  @Override
  public void injectSdkInjectable(DebugActivity debugActivity) {
    debugActivityMembersInjector.injectMembers(debugActivity);
  }

  /**
   * DeviceTypePage goes through the injector stored as sessionPageMembersInjector, following the
   * pairing set in initialize2.
   */
  @Override
  public void injectSdkInjectable(DeviceTypePage page) {
    sessionPageMembersInjector.injectMembers(page);
  }

  /**
   * GraphModePage is injected through configPageMembersInjector.
   */
  @Override
  public void injectSdkInjectable(GraphModePage page) {
    configPageMembersInjector.injectMembers(page);
  }

  /**
   * ClearDataPage is injected through settingsPageMembersInjector, which also supplies the file
   * repository.
   */
  @Override
  public void injectSdkInjectable(ClearDataPage page) {
    settingsPageMembersInjector.injectMembers(page);
  }

  /**
   * TrackingPage is injected through businessPageMembersInjector, which carries only the tracker.
   */
  @Override
  public void injectSdkInjectable(TrackingPage page) {
    businessPageMembersInjector.injectMembers(page);
  }

  /**
   * BackupPage is injected through dataAccessPageMembersInjector, which carries only the
   * encryption toggle.
   */
  @Override
  public void injectSdkInjectable(BackupPage page) {
    dataAccessPageMembersInjector.injectMembers(page);
  }

  /**
   * Each service inject method hands the given instance to its injector, which writes the
   * service's dependency fields. Scoped dependencies are therefore the same objects the rest of
   * the graph holds.
   */
  @Override
  public void injectCreateBackupService(CreateBackupService createBackupService) {
    createBackupServiceMembersInjector.injectMembers(createBackupService);
  }

  @Override
  public void injectCreateDesktopBackupService(
      CreateDesktopBackupService createDesktopBackupService) {
    createDesktopBackupServiceMembersInjector.injectMembers(createDesktopBackupService);
  }

  @Override
  public void injectRestoreBackupService(RestoreBackupService restoreBackupService) {
    restoreBackupServiceMembersInjector.injectMembers(restoreBackupService);
  }

  @Override
  public void injectRestoreDesktopBackupService(
      RestoreDesktopBackupService restoreDesktopBackupService) {
    restoreDesktopBackupServiceMembersInjector.injectMembers(restoreDesktopBackupService);
  }

  @Override
  public void injectRestoreDataService(RestoreDataService restoreDataService) {
    restoreDataServiceMembersInjector.injectMembers(restoreDataService);
  }

  @Override
  public void injectClearDataService(ClearDataService clearDataService) {
    clearDataServiceMembersInjector.injectMembers(clearDataService);
  }

  @Override
  public void injectInstallDataService(InstallDataService installDataService) {
    installDataServiceMembersInjector.injectMembers(installDataService);
  }

  @Override
  public void injectReceiveDataService(ReceiveDataService receiveDataService) {
    receiveDataServiceMembersInjector.injectMembers(receiveDataService);
  }

  @Override
  public void injectSendDataService(SendDataService sendDataService) {
    sendDataServiceMembersInjector.injectMembers(sendDataService);
  }

  /**
   * The activity inject methods work like the service ones. Scoped inputs such as settings, the
   * event bus and the app manager arrive as shared instances.
   */
  @Override
  public void injectCreateBackupActivity(CreateBackupActivity createBackupActivity) {
    createBackupActivityMembersInjector.injectMembers(createBackupActivity);
  }

  @Override
  public void injectEntryPointActivity(EntryPointActivity entryPointActivity) {
    entryPointActivityMembersInjector.injectMembers(entryPointActivity);
  }

  @Override
  public void injectMoreInfoTutorialActivity(MoreInfoTutorialActivity moreInfoTutorialActivity) {
    moreInfoTutorialActivityMembersInjector.injectMembers(moreInfoTutorialActivity);
  }

  @Override
  public void injectReceiveDataActivity(ReceiveDataActivity receiveDataActivity) {
    receiveDataActivityMembersInjector.injectMembers(receiveDataActivity);
  }

  @Override
  public void injectRestoreBackupActivity(RestoreBackupActivity restoreBackupActivity) {
    restoreBackupActivityMembersInjector.injectMembers(restoreBackupActivity);
  }

  @Override
  public void injectSetupCommunicationFlowActivity(
      SetupCommunicationFlowActivity setupCommunicationFlowActivity) {
    setupCommunicationFlowActivityMembersInjector.injectMembers(setupCommunicationFlowActivity);
  }

  @Override
  public void injectSendDataActivity(SendDataActivity sendDataActivity) {
    sendDataActivityMembersInjector.injectMembers(sendDataActivity);
  }

  /**
   * The fragment inject methods use the injectors built from the shared SelectionGrouper in
   * initialize2.
   */
  @Override
  public void injectAlbumSelectionFragment(AlbumSelectionFragment albumSelectionFragment) {
    albumSelectionFragmentMembersInjector.injectMembers(albumSelectionFragment);
  }

  /**
   * Uses the library's no-op injector, so the fragment is returned untouched. No field of
   * ImageSelectionFragment receives a value from this component.
   */
  @Override
  public void injectImageSelectionFragment(ImageSelectionFragment imageSelectionFragment) {
    MembersInjectors.<ImageSelectionFragment>noOp().injectMembers(imageSelectionFragment);
  }

  /**
   * Overload for the itemselection GroupSelectionFragment. It is told apart from the
   * transfer.selection overload below only by its fully qualified parameter type.
   */
  @Override
  public void injectGroupSelectionFragment(de.meldalio.simpleactivation.sdk.ui.transfer.itemselection.GroupSelectionFragment itemSelectionFragment) {
    itemSelectionFragmentMembersInjector.injectMembers(itemSelectionFragment);
  }

  @Override
  public void injectExpandableSelectionFragment(ExpandableSelectionFragment expandableSelectionFragment) {
    expandableSelectionFragmentMembersInjector.injectMembers(expandableSelectionFragment);
  }

  @Override
  public void injectGroupSelectionFragment(GroupSelectionFragment groupSelectionFragment) {
    groupSelectionFragmentMembersInjector.injectMembers(groupSelectionFragment);
  }

  @Override
  public void injectWelcomeActivity(WelcomeActivity welcomeActivity) {
    welcomeActivityMembersInjector.injectMembers(welcomeActivity);
  }

  /**
   * Same pattern as getEntryPointSubcomponent: each call reaches get() on an unscoped presenter
   * provider, with no caching here.
   */
  @Override
  public WelcomeContract.AppInfoPresenter getWelcomeSubcomponent() {
    return appInfoPresenterProvider.get();
  }

  /**
   * Each remaining get method returns from an unscoped presenter provider. Repeated calls may
   * therefore yield different presenter objects, depending on the factory.
   */
  @Override
  public MoreInfoPageContract.MoreInfoPagePresenter getMoreInfoSubcomponent() {
    return moreInfoPagePresenterProvider.get();
  }

  /**
   * Returns the swipe-dialog presenter. The tutorial presenter is a separate provider used only by
   * the tutorial activity injector.
   */
  @Override
  public SwipeDialogContract.SwipeDialogPresenter getMoreInfoTutorialSubcomponent() {
    return swipeDialogPresenterProvider.get();
  }

  @Override
  public StartContract.StartPresenter getStartSubcomponent() {
    return startPresenterProvider.get();
  }

  @Override
  public DeviceModeContract.DeviceModePresenter getSetupSubcomponent() {
    return deviceModePresenterProvider.get();
  }

  /**
   * Returns the data-select presenter, whose provider was built with the inline
   * TransferStateFactory instance.
   */
  @Override
  public DataSelectContract.DataSelectPresenter getTransferDetailSubcomponent() {
    return dataSelectPresenterProvider.get();
  }

  @Override
  public ReceiveInfoContract.ReceivePresenter getReceiveDataDetailSubcomponent() {
    return receiveDataDetailPresenterProvider.get();
  }

  @Override
  public TransferContract.TransferPresenter getTransferFragmentSubcomponent() {
    return transferPresenterProvider.get();
  }

  @Override
  public BackupContract.BackupPresenter getCreateBackupSubcomponent() {
    return createBackupPresenterProvider.get();
  }

  @Override
  public CancelContract.CancelPresenter getCommonSubcomponent() {
    return cancelPresenterProvider.get();
  }

  @Override
  public ReceiveContract.ReceivePresenter getReceiveSubcomponent() {
    return receivePresenterProvider.get();
  }

  @Override
  public SendFinishContract.SendPresenter getFinishSubcomponent() {
    return sendFinishPresenterProvider.get();
  }

  @Override
  public ReceiveFinishContract.FinishPresenter getFinishStatusSubcomponent() {
    return receiveFinishPresenterProvider.get();
  }

  @Override
  public FinishContract.FinishPresenter getFinishDialogSubcomponent() {
    return finishPresenterProvider.get();
  }

  @Override
  public TransferOverviewContract.TransferOverviewPresenter getFinishResultSubcomponent() {
    return transferOverviewPresenterProvider.get();
  }

  @Override
  public OverviewContract.OverviewPresenter getFinishErrorSubcomponent() {
    return overviewPresenterProvider.get();
  }

  @Override
  public CloudContract.CloudPresenterContract getCloudSubcomponent() {
    return cloudPresenterProvider.get();
  }

  /**
   * Returns the upload presenter. Both it and the download presenter below share the scoped
   * CloudRepository.
   */
  @Override
  public UploadContract.UploadPresenter getCloudLoginSubcomponent() {
    return uploadPresenterProvider.get();
  }

  @Override
  public DownloadContract.DownloadPresenter getCloudSetupSubcomponent() {
    return downloadPresenterProvider.get();
  }

  /**
   * Returns the connect presenter, built from the wifi connector, wifi controller, protocol
   * listener and task status.
   */
  @Override
  public ConnectPresenter getConnectSubcomponent() {
    return connectPresenterProvider.get();
  }

  @Override
  public SwitchOldDeviceContract.SwitchOldDevicePresenter getSetupFlowSubcomponent() {
    return switchOldDevicePresenterProvider.get();
  }

  @Override
  public BackupSelectionContract.BackupSelectionPresenter getRestoreSubcomponent() {
    return backupSelectionPresenterProvider.get();
  }

  @Override
  public ChooseBackupModeContract.ChooseBackupModePresenter getBackupSubcomponent() {
    return chooseBackupModePresenterProvider.get();
  }

  /**
   * Return type is the ui.restore BackupContract presenter, matching
   * restoreBackupPresenterProvider rather than createBackupPresenterProvider.
   */
  @Override
  public de.meldalio.simpleactivation.sdk.ui.restore.BackupContract.BackupPresenter getRestoreBackupSubcomponent() {
    return restoreBackupPresenterProvider.get();
  }

  @Override
  public RestoreContract.RestorePresenter getRestoreDataSubcomponent() {
    return restoreDataPresenterProvider.get();
  }

  /**
   * Only appModule has a setter. The other nine module fields are never assigned anywhere in this
   * class except in build(), which always fills them with new default instances.
   */
  public static final class Builder {
    private AppModule appModule;

    private ServicesModule servicesModule;

    private CoordinationModule coordinationModule;

    private RepositoryModule repositoryModule;

    private TransferModule transferModule;

    private RepositoryModule2 repositoryModule2;

    private RestoreModule restoreModule;

    private WifiModule wifiModule;

    private PresenterFactory presenterFactory;

    private RetrofitModule retrofitModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null module, so the failure
     * happens here rather than in build(). Calling the setter again replaces the earlier module,
     * and returning this allows chaining.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * appModule is the one required module. Calling build() twice on the same Builder reuses the
     * module objects created the first time, but returns a second component whose scoped providers
     * hold their own instances.
     */
    public DIComponent build() {
      if (appModule == null) {
        // The message is built from the canonical class name of AppModule.
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      // Each missing module is replaced by a new instance using its no-argument constructor.
      if (servicesModule == null) {
        this.servicesModule = new ServicesModule();
      }
      if (coordinationModule == null) {
        this.coordinationModule = new CoordinationModule();
      }
      if (repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      if (transferModule == null) {
        this.transferModule = new TransferModule();
      }
      if (repositoryModule2 == null) {
        this.repositoryModule2 = new RepositoryModule2();
      }
      if (restoreModule == null) {
        this.restoreModule = new RestoreModule();
      }
      if (wifiModule == null) {
        this.wifiModule = new WifiModule();
      }
      if (presenterFactory == null) {
        this.presenterFactory = new PresenterFactory();
      }
      if (retrofitModule == null) {
        this.retrofitModule = new RetrofitModule();
      }
      // The constructor reads the module fields immediately, so every field must be set before
      // this line.
      return new AppComponentImpl(this);
    }
  }
}
