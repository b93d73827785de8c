/*
 * Supplies the choose-backup-mode presenter to Dagger by holding a module and four providers. On
 * each get() it pulls an AppSettings, a PermissionChecker, a BackupController and an EventBus from
 * those providers and hands all four to the module's createBackupSettingsPresenter. The
 * constructor and the static create are interchangeable ways to build it, and neither calls a
 * provider, so nothing is resolved until get() runs.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.PermissionChecker;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeContract;

public final class BackupFactory implements Factory<ChooseBackupModeContract.ChooseBackupModePresenter> {
  private final PresenterFactory module;

  private final Provider<AppSettings> repositoryProvider;

  private final Provider<PermissionChecker> businessProvider;

  private final Provider<BackupController> backupProvider;

  private final Provider<EventBus> eventBusProvider;

  public BackupFactory(PresenterFactory module,
      Provider<AppSettings> repositoryProvider,
      Provider<PermissionChecker> businessProvider,
      Provider<BackupController> backupProvider,
      Provider<EventBus> eventBusProvider) {
    // These asserts only run when the JVM has assertions enabled. Without them a null argument is
    // stored, and it first fails as a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert businessProvider != null;
    this.businessProvider = businessProvider;
    assert backupProvider != null;
    this.backupProvider = backupProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public ChooseBackupModeContract.ChooseBackupModePresenter get() {
    // Java evaluates the arguments left to right, so the providers are asked in this order. If the
    // module returns null, checkNotNull throws a NullPointerException carrying this message
    // instead of passing null on.
    return Preconditions.checkNotNull(module.createBackupSettingsPresenter(repositoryProvider.get(), businessProvider.get(), backupProvider.get(), eventBusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ChooseBackupModeContract.ChooseBackupModePresenter> create(PresenterFactory module, Provider<AppSettings> repositoryProvider, Provider<PermissionChecker> businessProvider, Provider<BackupController> backupProvider, Provider<EventBus> eventBusProvider) {
    return new BackupFactory(module, repositoryProvider, businessProvider, backupProvider, eventBusProvider);
  }
}
