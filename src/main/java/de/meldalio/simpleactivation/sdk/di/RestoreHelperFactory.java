/*
 * Creates the BackupContract.BackupPresenter without any Context. provide() reads an AppManager,
 * an EventBus, AppSettings, a BackupController and a ClearProcess from their Providers and passes
 * them in that order to PresenterFactory.createRestoreDataPresenter. A null result is rejected
 * with a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.restore.BackupContract;

import javax.inject.Provider;

public final class RestoreHelperFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<AppManager> activationManager;

  private final Provider<EventBus> sessionManager;

  private final Provider<AppSettings> activationRepository;

  private final Provider<BackupController> backupManager;

  private final Provider<ClearProcess> transferManager;

  /**
   * Only stores the five Providers. None is resolved until provide(), so wiring this factory does
   * not instantiate a BackupController or a ClearProcess.
   */
  public RestoreHelperFactory(PresenterFactory useCases,
      Provider<AppManager> activationManager,
      Provider<EventBus> sessionManager,
      Provider<AppSettings> activationRepository,
      Provider<BackupController> backupManager,
      Provider<ClearProcess> transferManager) {
    // Checked only when assertions are enabled. Otherwise a null Provider fails later, inside
    // provide().
    assert useCases != null;
    this.useCases = useCases;
    assert activationManager != null;
    this.activationManager = activationManager;
    assert sessionManager != null;
    this.sessionManager = sessionManager;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
    assert backupManager != null;
    this.backupManager = backupManager;
    assert transferManager != null;
    this.transferManager = transferManager;
  }

  public static Factory<BackupContract.BackupPresenter> create(
      PresenterFactory useCases,
      Provider<AppManager> activationManager,
      Provider<EventBus> sessionManager,
      Provider<AppSettings> activationRepository,
      Provider<BackupController> backupManager,
      Provider<ClearProcess> transferManager) {
    return new RestoreHelperFactory(useCases, activationManager, sessionManager, activationRepository, backupManager, transferManager);
  }

  public BackupContract.BackupPresenter provide() {
    // Evaluation is left to right, so activationManager.get() runs first and transferManager.get()
    // last. Each call repeats all five lookups and calls the module again.
    return Preconditions.checkNotNull(
        useCases.createRestoreDataPresenter(this.activationManager.get(), this.sessionManager.get(), this.activationRepository.get(), this.backupManager.get(), this.transferManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Returns Object because the raw Factory type is implemented. Callers that got this object
    // from create() see the typed Factory.
    return provide();
  }
}
