/*
 * Builds an AppManager by taking values from eleven providers and handing them to
 * CoordinationModule.provideTransferCoordinator. Only the module and the providers are kept, and
 * nothing is resolved when the factory is built, so the dependencies do not need to exist yet at
 * that point. Each provide() call, made directly or through get(), asks every provider again and
 * passes the results in a fixed order that matches the module method's parameters. A null result
 * is rejected with NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.StatusCallback;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.repository.SelectionListener;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

import javax.inject.Provider;

public final class ProvidesAppManagerFactory implements Factory {
  /**
   * The module whose provideTransferCoordinator builds the result; this factory only gathers that
   * method's inputs and calls it again on every provide().
   */
  private final CoordinationModule module;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<PersisterFacade> persisterFacadeProvider;

  private final Provider<RestoreController> restoreControllerProvider;

  private final Provider<TransferProtocol> transferProtocolProvider;

  private final Provider<TransferWriter> transferWriterProvider;

  private final Provider<CreateBackupProtocol> createBackupProtocolProvider;

  private final Provider<RestoreBackupProtocol> restoreBackupProtocolProvider;

  private final Provider<BackupListener> backupListenerProvider;

  private final Provider<SelectionListener> selectionListenerProvider;

  private final Provider<WifiP2pConnector> wifiP2pConnectorProvider;

  private final Provider<StatusCallback> statusCallbackProvider;

  public ProvidesAppManagerFactory(CoordinationModule module, Provider<AppSettings> appSettingsProvider,
      Provider<PersisterFacade> persisterFacadeProvider, Provider<RestoreController> restoreControllerProvider,
      Provider<TransferProtocol> transferProtocolProvider, Provider<TransferWriter> transferWriterProvider,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider, Provider<BackupListener> backupListenerProvider,
      Provider<SelectionListener> selectionListenerProvider,
      Provider<WifiP2pConnector> wifiP2pConnectorProvider, Provider<StatusCallback> statusCallbackProvider) {
    // The assert lines check only when Java assertions are enabled. Otherwise a null argument is
    // stored as is and shows up as a NullPointerException once provide() runs.
    assert module != null;
    this.module = module;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert persisterFacadeProvider != null;
    this.persisterFacadeProvider = persisterFacadeProvider;
    assert restoreControllerProvider != null;
    this.restoreControllerProvider = restoreControllerProvider;
    assert transferProtocolProvider != null;
    this.transferProtocolProvider = transferProtocolProvider;
    assert transferWriterProvider != null;
    this.transferWriterProvider = transferWriterProvider;
    assert createBackupProtocolProvider != null;
    this.createBackupProtocolProvider = createBackupProtocolProvider;
    assert restoreBackupProtocolProvider != null;
    this.restoreBackupProtocolProvider = restoreBackupProtocolProvider;
    assert backupListenerProvider != null;
    this.backupListenerProvider = backupListenerProvider;
    assert selectionListenerProvider != null;
    this.selectionListenerProvider = selectionListenerProvider;
    assert wifiP2pConnectorProvider != null;
    this.wifiP2pConnectorProvider = wifiP2pConnectorProvider;
    assert statusCallbackProvider != null;
    this.statusCallbackProvider = statusCallbackProvider;
  }

  /**
   * get() overrides the raw Factory interface, so its declared type is Object; callers that need
   * the AppManager type can call provide() directly.
   */
  @Override
  public Object get() {
    return provide();
  }

  /**
   * Java evaluates the arguments left to right, so appSettings is resolved first and
   * statusCallback last, and any side effects of the providers happen in that order. If a provider
   * throws, the later ones are not asked and the module is not called. The argument order must
   * match provideTransferCoordinator's parameter list.
   */
  public AppManager provide() {
    return Preconditions.checkNotNull(
        module.provideTransferCoordinator(appSettingsProvider.get(), persisterFacadeProvider.get(), restoreControllerProvider.get(), transferProtocolProvider.get(), transferWriterProvider.get(), createBackupProtocolProvider.get(), restoreBackupProtocolProvider.get(), backupListenerProvider.get(), selectionListenerProvider.get(), wifiP2pConnectorProvider.get(), statusCallbackProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor that takes the same twelve arguments. It returns the
   * same object viewed as Factory<AppManager>, and its get() still yields whatever provide()
   * builds.
   */
  public static Factory<AppManager> create(CoordinationModule module,
      Provider<AppSettings> appSettingsProvider, Provider<PersisterFacade> persisterFacadeProvider,
      Provider<RestoreController> restoreControllerProvider,
      Provider<TransferProtocol> transferProtocolProvider, Provider<TransferWriter> transferWriterProvider,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider, Provider<BackupListener> backupListenerProvider,
      Provider<SelectionListener> selectionListenerProvider,
      Provider<WifiP2pConnector> wifiP2pConnectorProvider, Provider<StatusCallback> statusCallbackProvider) {
    return new ProvidesAppManagerFactory(module, appSettingsProvider, persisterFacadeProvider, restoreControllerProvider, transferProtocolProvider, transferWriterProvider, createBackupProtocolProvider, restoreBackupProtocolProvider, backupListenerProvider, selectionListenerProvider, wifiP2pConnectorProvider, statusCallbackProvider);
  }
}
