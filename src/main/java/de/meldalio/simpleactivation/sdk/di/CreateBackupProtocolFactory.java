/*
 * Dagger factory that builds a CreateBackupProtocol by calling
 * ServicesModule.provideCreateBackupProtocol with a Context and nine collaborators. The
 * collaborators cover task management, pausing, file storage, backup events, size lookup,
 * persistence, file cleanup, zip parameters and a URI callback. The constructor stores eleven
 * references and resolves none of them. Every get() queries all ten providers again and calls the
 * module again, so whether backups share one protocol instance depends on scoping outside this
 * class. A null result from the module becomes a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer;
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

import javax.inject.Provider;

public final class CreateBackupProtocolFactory implements Factory<CreateBackupProtocol> {
  /**
   * A ServicesModule, stored as storageModule; BackupControllerFactory and StorageFactory use the
   * same module type.
   */
  private final ServicesModule storageModule;

  private final Provider<Context> contextProvider;

  /**
   * Supplies a TaskManager2; TaskManagerFactory produces this type from
   * BusinessModule.provideWifiStateTracker.
   */
  private final Provider<TaskManager2> taskManagerProvider;

  private final Provider<Pausable> pausableProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  /**
   * BackupListener is also one of AppManagerFactory's inputs, which gives this protocol and
   * AppManager a common dependency type.
   */
  private final Provider<BackupListener> backupListenerProvider;

  /**
   * Named sizeProvider, but it is the Provider of SizeProvider objects, not a SizeProvider itself.
   */
  private final Provider<SizeProvider> sizeProvider;

  private final Provider<PersisterFacade> persisterProvider;

  /**
   * FileCleaner and FileRepository come from the network package, while SizeProvider and
   * UriCallback come from repository subpackages.
   */
  private final Provider<FileCleaner> fileCleanerProvider;

  private final Provider<ZipParamsConfigurer> zipParamsConfigurerProvider;

  private final Provider<UriCallback> uriCallbackProvider;

  public CreateBackupProtocolFactory(ServicesModule storageModule, Provider<Context> contextProvider,
      Provider<TaskManager2> taskManagerProvider, Provider<Pausable> pausableProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<BackupListener> backupListenerProvider, Provider<SizeProvider> sizeProvider,
      Provider<PersisterFacade> persisterProvider, Provider<FileCleaner> fileCleanerProvider,
      Provider<ZipParamsConfigurer> zipParamsConfigurerProvider,
      Provider<UriCallback> uriCallbackProvider) {
    // Each assert applies only with assertions enabled. Otherwise a null provider is stored and
    // fails when get() dereferences it.
    assert storageModule != null;
    this.storageModule = storageModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert taskManagerProvider != null;
    this.taskManagerProvider = taskManagerProvider;
    assert pausableProvider != null;
    this.pausableProvider = pausableProvider;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
    assert backupListenerProvider != null;
    this.backupListenerProvider = backupListenerProvider;
    assert sizeProvider != null;
    this.sizeProvider = sizeProvider;
    assert persisterProvider != null;
    this.persisterProvider = persisterProvider;
    assert fileCleanerProvider != null;
    this.fileCleanerProvider = fileCleanerProvider;
    assert zipParamsConfigurerProvider != null;
    this.zipParamsConfigurerProvider = zipParamsConfigurerProvider;
    assert uriCallbackProvider != null;
    this.uriCallbackProvider = uriCallbackProvider;
  }

  @Override
  public CreateBackupProtocol get() {
    // Arguments are evaluated left to right, from the Context through the UriCallback. A provider
    // that throws stops the remaining lookups, and the module is never called. A null return is
    // turned into a NullPointerException by checkNotNull.
    return Preconditions.checkNotNull(storageModule.provideCreateBackupProtocol(contextProvider.get(), taskManagerProvider.get(), pausableProvider.get(), fileRepositoryProvider.get(), backupListenerProvider.get(), sizeProvider.get(), persisterProvider.get(), fileCleanerProvider.get(), zipParamsConfigurerProvider.get(), uriCallbackProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shorthand for the constructor, with the same eleven arguments in the same order.
   */
  public static Factory<CreateBackupProtocol> create(ServicesModule storageModule,
      Provider<Context> contextProvider, Provider<TaskManager2> taskManagerProvider,
      Provider<Pausable> pausableProvider, Provider<FileRepository> fileRepositoryProvider,
      Provider<BackupListener> backupListenerProvider, Provider<SizeProvider> sizeProvider,
      Provider<PersisterFacade> persisterProvider, Provider<FileCleaner> fileCleanerProvider,
      Provider<ZipParamsConfigurer> zipParamsConfigurerProvider,
      Provider<UriCallback> uriCallbackProvider) {
    return new CreateBackupProtocolFactory(storageModule, contextProvider, taskManagerProvider, pausableProvider, fileRepositoryProvider, backupListenerProvider, sizeProvider, persisterProvider, fileCleanerProvider, zipParamsConfigurerProvider, uriCallbackProvider);
  }
}
