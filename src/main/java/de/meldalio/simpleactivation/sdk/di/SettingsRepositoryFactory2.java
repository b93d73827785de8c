/*
 * Provides AppSettings, the type that AccountRepositoryFactory2 and NotificationServiceFactory
 * take through their providers, by calling AppModule.providePreferences with the current Context
 * on each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class SettingsRepositoryFactory2 implements Factory<AppSettings> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public SettingsRepositoryFactory2(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppSettings get() {
    // A null AppSettings from the module throws a NullPointerException here.
    return Preconditions.checkNotNull(
        module.providePreferences(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppSettings> create(AppModule module, Provider<Context> contextProvider) {
    return new SettingsRepositoryFactory2(module, contextProvider);
  }
}
