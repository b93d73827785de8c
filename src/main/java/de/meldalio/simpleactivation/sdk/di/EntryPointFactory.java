/*
 * Creates the entry-point presenter from six providers supplying AppSettings, BackupController,
 * PermissionChecker, EncryptionToggle, Tracker and AppManager. Nothing is resolved at
 * construction. get() asks each provider once, in that order, and passes the six values to the
 * module's createEntryPointPresenter.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.PermissionChecker;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointContract;

public final class EntryPointFactory implements Factory<EntryPointContract.Presenter> {
  private final PresenterFactory module;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<BackupController> backupProvider;

  private final Provider<PermissionChecker> businessProvider;

  private final Provider<EncryptionToggle> encryptionToggleProvider;

  private final Provider<Tracker> trackerProvider;

  private final Provider<AppManager> appManagerProvider;

  public EntryPointFactory(PresenterFactory module,
      Provider<AppSettings> appSettingsProvider,
      Provider<BackupController> backupProvider,
      Provider<PermissionChecker> businessProvider,
      Provider<EncryptionToggle> encryptionToggleProvider,
      Provider<Tracker> trackerProvider,
      Provider<AppManager> appManagerProvider) {
    // With assertions off these checks vanish, so a null provider is stored silently and only
    // fails once get() dereferences it.
    assert module != null;
    this.module = module;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert backupProvider != null;
    this.backupProvider = backupProvider;
    assert businessProvider != null;
    this.businessProvider = businessProvider;
    assert encryptionToggleProvider != null;
    this.encryptionToggleProvider = encryptionToggleProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert appManagerProvider != null;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public EntryPointContract.Presenter get() {
    // The module method takes app settings, backup, permission checker, encryption toggle, tracker
    // and app manager, and Java evaluates these calls left to right. A provider that throws
    // therefore stops the ones after it from being asked. A null result becomes a
    // NullPointerException with the fixed message.
    return Preconditions.checkNotNull(module.createEntryPointPresenter(appSettingsProvider.get(), backupProvider.get(), businessProvider.get(), encryptionToggleProvider.get(), trackerProvider.get(), appManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as calling the constructor; returns the instance under its Factory type.
   */
  public static Factory<EntryPointContract.Presenter> create(PresenterFactory module, Provider<AppSettings> appSettingsProvider, Provider<BackupController> backupProvider, Provider<PermissionChecker> businessProvider, Provider<EncryptionToggle> encryptionToggleProvider, Provider<Tracker> trackerProvider, Provider<AppManager> appManagerProvider) {
    return new EntryPointFactory(module, appSettingsProvider, backupProvider, businessProvider, encryptionToggleProvider, trackerProvider, appManagerProvider);
  }
}
