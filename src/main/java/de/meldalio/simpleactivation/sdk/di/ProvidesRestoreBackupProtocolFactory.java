/*
 * Builds a RestoreBackupProtocol with ServicesModule.provideRestoreBackupProtocol from seven
 * provided inputs: Context, TaskManager2, Pausable, BackupListener, FileRepository, AppSettings
 * and ZipPasswordApplier. The factory stores only the module and these providers, and provide()
 * asks each of them for a value at call time. Because of that, the factory can be created before
 * any of those objects exist. Both get() and the typed Factory returned by create() end in
 * provide().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesRestoreBackupProtocolFactory implements Factory {
  private final ServicesModule module;

  private final Provider<Context> contextProvider;

  private final Provider<TaskManager2> taskManagerProvider;

  private final Provider<Pausable> pausableProvider;

  private final Provider<BackupListener> backupListenerProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<ZipPasswordApplier> zipPasswordApplierProvider;

  public ProvidesRestoreBackupProtocolFactory(ServicesModule module, Provider<Context> contextProvider,
      Provider<TaskManager2> taskManagerProvider, Provider<Pausable> pausableProvider,
      Provider<BackupListener> backupListenerProvider, Provider<FileRepository> fileRepositoryProvider,
      Provider<AppSettings> appSettingsProvider, Provider<ZipPasswordApplier> zipPasswordApplierProvider) {
    // The assert lines check nothing unless assertions are enabled at runtime. A null argument can
    // therefore pass here and only fail later in provide() with a NullPointerException.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert taskManagerProvider != null;
    this.taskManagerProvider = taskManagerProvider;
    assert pausableProvider != null;
    this.pausableProvider = pausableProvider;
    assert backupListenerProvider != null;
    this.backupListenerProvider = backupListenerProvider;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert zipPasswordApplierProvider != null;
    this.zipPasswordApplierProvider = zipPasswordApplierProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public RestoreBackupProtocol provide() {
    // The seven get() calls run left to right in the module method's parameter order, with Context
    // first and ZipPasswordApplier last. If one of them throws, the later providers are not asked
    // and no protocol is built. A null result throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideRestoreBackupProtocol(contextProvider.get(), taskManagerProvider.get(), pausableProvider.get(), backupListenerProvider.get(), fileRepositoryProvider.get(), appSettingsProvider.get(), zipPasswordApplierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alias for the constructor with the same argument order; keep the two in step when a
   * dependency is added.
   */
  public static Factory<RestoreBackupProtocol> create(ServicesModule module, Provider<Context> contextProvider,
      Provider<TaskManager2> taskManagerProvider, Provider<Pausable> pausableProvider,
      Provider<BackupListener> backupListenerProvider, Provider<FileRepository> fileRepositoryProvider,
      Provider<AppSettings> appSettingsProvider, Provider<ZipPasswordApplier> zipPasswordApplierProvider) {
    return new ProvidesRestoreBackupProtocolFactory(module, contextProvider, taskManagerProvider, pausableProvider, backupListenerProvider, fileRepositoryProvider, appSettingsProvider, zipPasswordApplierProvider);
  }
}
