/*
 * Supplies the BackupSelectionContract.BackupSelectionPresenter by calling
 * PresenterFactory.createRestoreProviderPresenter with five dependencies: a Context, an EventBus,
 * an AppManager, a BackupController and a BackupInfoProvider. The factory only holds the module
 * and one provider per dependency. Every get() reads all five providers afresh and calls the
 * module again, so the presenter's lifetime is set by the module and the providers, not here.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider;
import de.meldalio.simpleactivation.sdk.ui.restore.BackupSelectionContract;

import javax.inject.Provider;

public final class RestoreViewModelFactory implements Factory<BackupSelectionContract.BackupSelectionPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<EventBus> userSession;

  private final Provider<AppManager> deviceInfo;

  private final Provider<BackupController> backupManager;

  private final Provider<BackupInfoProvider> restoreStore;

  public RestoreViewModelFactory(PresenterFactory module, Provider<Context> context,
      Provider<EventBus> userSession, Provider<AppManager> deviceInfo,
      Provider<BackupController> backupManager, Provider<BackupInfoProvider> restoreStore) {
    // The asserts run only when assertions are enabled; without them a null argument is stored and
    // fails with NullPointerException on get().
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert userSession != null;
    this.userSession = userSession;
    assert deviceInfo != null;
    this.deviceInfo = deviceInfo;
    assert backupManager != null;
    this.backupManager = backupManager;
    assert restoreStore != null;
    this.restoreStore = restoreStore;
  }

  @Override
  public BackupSelectionContract.BackupSelectionPresenter get() {
    return provideRestoreViewModel();
  }

  public static Factory<BackupSelectionContract.BackupSelectionPresenter> create(PresenterFactory module,
      Provider<Context> context, Provider<EventBus> userSession, Provider<AppManager> deviceInfo,
      Provider<BackupController> backupManager, Provider<BackupInfoProvider> restoreStore) {
    return new RestoreViewModelFactory(module, context, userSession, deviceInfo, backupManager, restoreStore);
  }

  public BackupSelectionContract.BackupSelectionPresenter provideRestoreViewModel() {
    // The providers are read left to right, context first and restoreStore last; a null result
    // from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.createRestoreProviderPresenter(context.get(), userSession.get(), deviceInfo.get(), backupManager.get(), restoreStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
