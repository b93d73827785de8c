/*
 * Gathers the inputs that ServicesModule.provideTransferManager needs to build a
 * ProtocolController. These are the create and restore backup protocols, the TaskManager2, the
 * file repository and file cleaner, the persister and settings, a UriCallback, and six repository
 * providers for contacts, calendars, calendar events, calls, SMS and settings items. The public
 * constructor and the static create() lead to the same object, with create() returning it typed as
 * Factory<ProtocolController>. Once the factory is built, callers use get() or provide(), and both
 * reach the module method with freshly resolved values.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;

import javax.inject.Provider;

/**
 * Supplies ProtocolController from ServicesModule.provideTransferManager using fourteen dependencies.
 * Only providers are stored, so no dependency is resolved until provide() runs, and building this
 * factory never needs its inputs to exist yet.
 */
public final class ProvidesTransferManagerFactory implements Factory {
  /**
   * The module whose provideTransferManager builds the result; it is kept as given and called
   * again on every provide().
   */
  private final ServicesModule module;

  private final Provider<CreateBackupProtocol> createBackupProtocolProvider;

  private final Provider<RestoreBackupProtocol> restoreBackupProtocolProvider;

  private final Provider<TaskManager2> taskManagerProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<PersisterFacade> persisterFacadeProvider;

  /**
   * The fields from contactsProvider through settingsItemsProvider hold Providers of the six
   * backup repository classes. Their order here follows the constructor and the module call.
   */
  private final Provider<BackupContactProvider> contactsProvider;

  private final Provider<BackupCalendarProvider> calendarsProvider;

  private final Provider<CalendarEventProvider> calendarEventsProvider;

  private final Provider<BackupCallProvider> callsProvider;

  private final Provider<SmsProvider> smsProvider;

  private final Provider<SettingsItemProvider> settingsItemsProvider;

  private final Provider<UriCallback> uriCallbackProvider;

  private final Provider<FileCleaner> fileCleanerProvider;

  private final Provider<AppSettings> appSettingsProvider;

  /**
   * The constructor takes the module first and then the fourteen providers, in the same order in
   * which provide() later hands their values to provideTransferManager. The three lists line up
   * position by position.
   */
  public ProvidesTransferManagerFactory(ServicesModule module,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider,
      Provider<TaskManager2> taskManagerProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<PersisterFacade> persisterFacadeProvider,
      Provider<BackupContactProvider> contactsProvider,
      Provider<BackupCalendarProvider> calendarsProvider,
      Provider<CalendarEventProvider> calendarEventsProvider,
      Provider<BackupCallProvider> callsProvider, Provider<SmsProvider> smsProvider,
      Provider<SettingsItemProvider> settingsItemsProvider, Provider<UriCallback> uriCallbackProvider,
      Provider<FileCleaner> fileCleanerProvider, Provider<AppSettings> appSettingsProvider) {
    // Each assert guards one argument, but only when assertions are enabled. With them off, a null
    // provider is stored without complaint. provide() then fails with NullPointerException when it
    // reaches that provider's get(), after the providers before it have already run.
    assert module != null;
    this.module = module;
    assert createBackupProtocolProvider != null;
    this.createBackupProtocolProvider = createBackupProtocolProvider;
    assert restoreBackupProtocolProvider != null;
    this.restoreBackupProtocolProvider = restoreBackupProtocolProvider;
    assert taskManagerProvider != null;
    this.taskManagerProvider = taskManagerProvider;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
    assert persisterFacadeProvider != null;
    this.persisterFacadeProvider = persisterFacadeProvider;
    assert contactsProvider != null;
    this.contactsProvider = contactsProvider;
    assert calendarsProvider != null;
    this.calendarsProvider = calendarsProvider;
    assert calendarEventsProvider != null;
    this.calendarEventsProvider = calendarEventsProvider;
    assert callsProvider != null;
    this.callsProvider = callsProvider;
    assert smsProvider != null;
    this.smsProvider = smsProvider;
    assert settingsItemsProvider != null;
    this.settingsItemsProvider = settingsItemsProvider;
    assert uriCallbackProvider != null;
    this.uriCallbackProvider = uriCallbackProvider;
    assert fileCleanerProvider != null;
    this.fileCleanerProvider = fileCleanerProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
  }

  /**
   * get() overrides the raw Factory interface, so its declared type is Object; the value it
   * returns is the ProtocolController from provide().
   */
  @Override
  public Object get() {
    return provide();
  }

  /**
   * Java evaluates arguments left to right, so the get() calls run in this order: the two
   * protocols, task manager, file repository, persister, the six backup item providers, URI
   * callback, file cleaner and settings. The list mirrors provideTransferManager's parameters.
   * Every call runs all fourteen providers again, and a null ProtocolController throws
   * NullPointerException.
   */
  public ProtocolController provide() {
    // Example: if fileRepositoryProvider.get() throws, both protocols and the task manager have
    // already been resolved, while the persister and everything after it are never asked. The
    // exception leaves provide() unchanged, and the null check is not reached.
    return Preconditions.checkNotNull(
        module.provideTransferManager(createBackupProtocolProvider.get(), restoreBackupProtocolProvider.get(), taskManagerProvider.get(), fileRepositoryProvider.get(), persisterFacadeProvider.get(), contactsProvider.get(), calendarsProvider.get(), calendarEventsProvider.get(), callsProvider.get(), smsProvider.get(), settingsItemsProvider.get(), uriCallbackProvider.get(), fileCleanerProvider.get(), appSettingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor that takes the same fifteen arguments in the same order.
   * A new dependency has to be added to the fields, the constructor, this method and the argument
   * list in provide() together, or the stored providers and the module call fall out of step.
   */
  public static Factory<ProtocolController> create(ServicesModule module,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider,
      Provider<TaskManager2> taskManagerProvider, Provider<FileRepository> fileRepositoryProvider,
      Provider<PersisterFacade> persisterFacadeProvider,
      Provider<BackupContactProvider> contactsProvider,
      Provider<BackupCalendarProvider> calendarsProvider,
      Provider<CalendarEventProvider> calendarEventsProvider,
      Provider<BackupCallProvider> callsProvider, Provider<SmsProvider> smsProvider,
      Provider<SettingsItemProvider> settingsItemsProvider, Provider<UriCallback> uriCallbackProvider,
      Provider<FileCleaner> fileCleanerProvider, Provider<AppSettings> appSettingsProvider) {
    // Returns a new factory on each call; the class keeps no static state to reuse.
    return new ProvidesTransferManagerFactory(module, createBackupProtocolProvider, restoreBackupProtocolProvider, taskManagerProvider, fileRepositoryProvider, persisterFacadeProvider, contactsProvider, calendarsProvider, calendarEventsProvider, callsProvider, smsProvider, settingsItemsProvider, uriCallbackProvider, fileCleanerProvider, appSettingsProvider);
  }
}
