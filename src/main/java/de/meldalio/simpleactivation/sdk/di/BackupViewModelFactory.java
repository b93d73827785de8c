/*
 * Supplies the BackupContract.BackupPresenter by calling PresenterFactory.createBackupPresenter
 * with an EventBus, BackupController and AppSettings read from three providers. Construction only
 * stores the module and providers; the presenter is built on demand in get(), which calls every
 * provider and the module method again each time.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupContract;

import javax.inject.Provider;

public final class BackupViewModelFactory implements Factory<BackupContract.BackupPresenter> {
  private final PresenterFactory module;

  private final Provider<EventBus> userSession;

  private final Provider<BackupController> backupManager;

  private final Provider<AppSettings> localStorage;

  public BackupViewModelFactory(PresenterFactory module, Provider<EventBus> userSession,
      Provider<BackupController> backupManager, Provider<AppSettings> localStorage) {
    assert module != null;
    this.module = module;
    assert userSession != null;
    this.userSession = userSession;
    assert backupManager != null;
    this.backupManager = backupManager;
    assert localStorage != null;
    this.localStorage = localStorage;
  }

  @Override
  public BackupContract.BackupPresenter get() {
    return provideBackupViewModel();
  }

  /**
   * Static entry point that does the same as the constructor; it returns the factory typed as
   * Factory so callers depend only on that interface.
   */
  public static Factory<BackupContract.BackupPresenter> create(PresenterFactory module,
      Provider<EventBus> userSession, Provider<BackupController> backupManager,
      Provider<AppSettings> localStorage) {
    return new BackupViewModelFactory(module, userSession, backupManager, localStorage);
  }

  public BackupContract.BackupPresenter provideBackupViewModel() {
    // If createBackupPresenter returns null, checkNotNull throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.createBackupPresenter(userSession.get(), backupManager.get(), localStorage.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
