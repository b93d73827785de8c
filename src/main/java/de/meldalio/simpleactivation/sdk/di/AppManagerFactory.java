/*
 * Dagger factory that builds an AppManager by passing eleven dependencies to
 * BusinessModule.provideAppManager. The constructor only stores the module and the providers, and
 * nothing is resolved until get() runs. Each get() call asks every provider again and calls the
 * module again, so a single shared AppManager depends on scoping applied outside this class. A
 * null result from the module is turned into a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.StatusCallback;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.repository.SelectionListener;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

import javax.inject.Provider;

public final class AppManagerFactory implements Factory<AppManager> {
  /**
   * Module whose provideAppManager performs the construction; this class adds only argument lookup
   * and the null check.
   */
  private final BusinessModule businessModule;

  /**
   * Supplies the AppSettings passed as the first argument to provideAppManager.
   */
  private final Provider<AppSettings> repositoryProvider;

  private final Provider<PersisterFacade> persisterProvider;

  /**
   * The next two providers supply restore and transfer collaborators, which are passed third and
   * fourth.
   */
  private final Provider<RestoreController> restoreControllerProvider;

  private final Provider<TransferProtocol> transferProtocolProvider;

  private final Provider<TransferWriter> transferWriterProvider;

  /**
   * The backup and restore protocols come next in the argument list. CreateBackupProtocolFactory
   * builds the same type elsewhere in this package.
   */
  private final Provider<CreateBackupProtocol> createBackupProtocolProvider;

  private final Provider<RestoreBackupProtocol> restoreBackupProtocolProvider;

  /**
   * The BackupListener provider is also a parameter of CreateBackupProtocolFactory, so both
   * factories can draw from the same source.
   */
  private final Provider<BackupListener> backupListenerProvider;

  private final Provider<SelectionListener> selectionListenerProvider;

  /**
   * The WifiP2pConnector and StatusCallback providers are passed last, in that order.
   */
  private final Provider<WifiP2pConnector> wifiP2pConnectorProvider;

  private final Provider<StatusCallback> statusCallbackProvider;

  public AppManagerFactory(BusinessModule businessModule,
      Provider<AppSettings> repositoryProvider, Provider<PersisterFacade> persisterProvider,
      Provider<RestoreController> restoreControllerProvider,
      Provider<TransferProtocol> transferProtocolProvider,
      Provider<TransferWriter> transferWriterProvider,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider,
      Provider<BackupListener> backupListenerProvider,
      Provider<SelectionListener> selectionListenerProvider,
      Provider<WifiP2pConnector> wifiP2pConnectorProvider,
      Provider<StatusCallback> statusCallbackProvider) {
    // Each assert runs only with assertions enabled. If they are off, a null argument is stored
    // and fails later with a NullPointerException in get().
    assert businessModule != null;
    this.businessModule = businessModule;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert persisterProvider != null;
    this.persisterProvider = persisterProvider;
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

  @Override
  public AppManager get() {
    // Java evaluates the arguments left to right, so the providers are queried in parameter order,
    // from AppSettings to StatusCallback. If any get() throws, the providers after it are not
    // called and provideAppManager is not invoked. If the module returns null, checkNotNull throws
    // NullPointerException with the message shown instead of returning null.
    return Preconditions.checkNotNull(businessModule.provideAppManager(repositoryProvider.get(), persisterProvider.get(), restoreControllerProvider.get(), transferProtocolProvider.get(), transferWriterProvider.get(), createBackupProtocolProvider.get(), restoreBackupProtocolProvider.get(), backupListenerProvider.get(), selectionListenerProvider.get(), wifiP2pConnectorProvider.get(), statusCallbackProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shorthand for the constructor. It takes the same twelve arguments in the same order:
   * the module followed by the eleven providers.
   */
  public static Factory<AppManager> create(BusinessModule businessModule,
      Provider<AppSettings> repositoryProvider, Provider<PersisterFacade> persisterProvider,
      Provider<RestoreController> restoreControllerProvider,
      Provider<TransferProtocol> transferProtocolProvider,
      Provider<TransferWriter> transferWriterProvider,
      Provider<CreateBackupProtocol> createBackupProtocolProvider,
      Provider<RestoreBackupProtocol> restoreBackupProtocolProvider,
      Provider<BackupListener> backupListenerProvider,
      Provider<SelectionListener> selectionListenerProvider,
      Provider<WifiP2pConnector> wifiP2pConnectorProvider,
      Provider<StatusCallback> statusCallbackProvider) {
    return new AppManagerFactory(businessModule, repositoryProvider, persisterProvider, restoreControllerProvider, transferProtocolProvider, transferWriterProvider, createBackupProtocolProvider, restoreBackupProtocolProvider, backupListenerProvider, selectionListenerProvider, wifiP2pConnectorProvider, statusCallbackProvider);
  }
}
