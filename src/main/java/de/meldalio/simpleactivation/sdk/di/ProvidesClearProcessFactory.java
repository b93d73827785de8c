/*
 * Supplies a ClearProcess by calling ServicesModule.provideTransferProtocol with the current
 * Context and AppSettings, each taken from its provider on every provide() call. get() forwards to
 * provide(), and create() is a static alias for the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesClearProcessFactory implements Factory {
  private final ServicesModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public ProvidesClearProcessFactory(ServicesModule module, Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider) {
    // Assertions are usually off at runtime, so these checks may not run; a null provider would
    // then fail in provide() instead.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public ClearProcess provide() {
    // Context is resolved before AppSettings. A null ClearProcess from the module raises
    // NullPointerException instead of being handed to callers.
    return Preconditions.checkNotNull(
        module.provideTransferProtocol(contextProvider.get(), appSettingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClearProcess> create(ServicesModule module,
      Provider<Context> contextProvider, Provider<AppSettings> appSettingsProvider) {
    return new ProvidesClearProcessFactory(module, contextProvider, appSettingsProvider);
  }
}
