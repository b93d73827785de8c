/*
 * Supplies the device-mode presenter. The module's createSetupPresenter receives a Context,
 * AppSettings, PermissionChecker and Tracker, each pulled from its provider when get() runs. The
 * factory holds only final references, so one instance can serve repeated get() calls.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.PermissionChecker;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract;

public final class SetupFactory implements Factory<DeviceModeContract.DeviceModePresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<PermissionChecker> businessProvider;

  private final Provider<Tracker> trackerProvider;

  public SetupFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<AppSettings> appSettingsProvider,
      Provider<PermissionChecker> businessProvider,
      Provider<Tracker> trackerProvider) {
    // These asserts only fire with assertions enabled; otherwise a null provider stays stored
    // until get() calls it.
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert businessProvider != null;
    this.businessProvider = businessProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public DeviceModeContract.DeviceModePresenter get() {
    // Resolution order is context, settings, permission checker, then tracker. A null from the
    // module becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(module.createSetupPresenter(context.get(), appSettingsProvider.get(), businessProvider.get(), trackerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to new SetupFactory with the same arguments.
   */
  public static Factory<DeviceModeContract.DeviceModePresenter> create(PresenterFactory module, Provider<Context> context, Provider<AppSettings> appSettingsProvider, Provider<PermissionChecker> businessProvider, Provider<Tracker> trackerProvider) {
    return new SetupFactory(module, context, appSettingsProvider, businessProvider, trackerProvider);
  }
}
