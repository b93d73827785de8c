/*
 * Builds the data-selection presenter from eleven dependencies: a Context, CategoryInfoProvider,
 * WifiP2pConnectionCallbacks, BackupController, LongValueSubject, AppSettings, Tracker,
 * FileRepository, EventBus, ServiceLifecycle and ProtocolController. The constructor stores the
 * module and the eleven providers without resolving any of them. Each get() resolves all eleven in
 * declaration order and passes them to the module's createTransferPresenter, throwing instead of
 * returning null.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.DataSelectContract;

public final class TransferFactory implements Factory<DataSelectContract.DataSelectPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<CategoryInfoProvider> repositoryProvider;

  private final Provider<WifiP2pConnectionCallbacks> connectionCallbacksProvider;

  private final Provider<BackupController> backupProvider;

  private final Provider<LongValueSubject> transferProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<Tracker> trackerProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<ServiceLifecycle> serviceLifecycleProvider;

  private final Provider<ProtocolController> protocolControllerProvider;

  /**
   * Twelve parameters: the module first, then the eleven providers in the same order get() later
   * resolves them and create passes them through.
   */
  public TransferFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<CategoryInfoProvider> repositoryProvider,
      Provider<WifiP2pConnectionCallbacks> connectionCallbacksProvider,
      Provider<BackupController> backupProvider,
      Provider<LongValueSubject> transferProvider,
      Provider<AppSettings> appSettingsProvider,
      Provider<Tracker> trackerProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<EventBus> eventBusProvider,
      Provider<ServiceLifecycle> serviceLifecycleProvider,
      Provider<ProtocolController> protocolControllerProvider) {
    // All twelve asserts are skipped unless assertions are enabled, so in a normal run any null
    // argument is accepted here. The first symptom is then a NullPointerException when get()
    // reaches that provider, after the earlier providers have already been called.
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert connectionCallbacksProvider != null;
    this.connectionCallbacksProvider = connectionCallbacksProvider;
    assert backupProvider != null;
    this.backupProvider = backupProvider;
    assert transferProvider != null;
    this.transferProvider = transferProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert serviceLifecycleProvider != null;
    this.serviceLifecycleProvider = serviceLifecycleProvider;
    assert protocolControllerProvider != null;
    this.protocolControllerProvider = protocolControllerProvider;
  }

  @Override
  public DataSelectContract.DataSelectPresenter get() {
    // The eleven provider calls run left to right before createTransferPresenter. For example, if
    // the FileRepository provider throws, the Context through Tracker values have already been
    // obtained, but the module is never invoked. A null presenter is replaced by a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.createTransferPresenter(context.get(), repositoryProvider.get(), connectionCallbacksProvider.get(), backupProvider.get(), transferProvider.get(), appSettingsProvider.get(), trackerProvider.get(), fileRepositoryProvider.get(), eventBusProvider.get(), serviceLifecycleProvider.get(), protocolControllerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart to the constructor; it passes the arguments through unchanged and exposes
   * the result only as a Factory.
   */
  public static Factory<DataSelectContract.DataSelectPresenter> create(PresenterFactory module, Provider<Context> context, Provider<CategoryInfoProvider> repositoryProvider, Provider<WifiP2pConnectionCallbacks> connectionCallbacksProvider, Provider<BackupController> backupProvider, Provider<LongValueSubject> transferProvider, Provider<AppSettings> appSettingsProvider, Provider<Tracker> trackerProvider, Provider<FileRepository> fileRepositoryProvider, Provider<EventBus> eventBusProvider, Provider<ServiceLifecycle> serviceLifecycleProvider, Provider<ProtocolController> protocolControllerProvider) {
    return new TransferFactory(module, context, repositoryProvider, connectionCallbacksProvider, backupProvider, transferProvider, appSettingsProvider, trackerProvider, fileRepositoryProvider, eventBusProvider, serviceLifecycleProvider, protocolControllerProvider);
  }
}
