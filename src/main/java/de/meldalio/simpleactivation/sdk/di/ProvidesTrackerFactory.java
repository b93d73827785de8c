/*
 * Builds a Tracker with CoordinationModule.provideBroadcastNotifier from a Context, a
 * LocalBroadcastManager and AppSettings, each taken from its provider when provide() runs. The
 * factory keeps these providers and the module. get() forwards to provide(), and create() mirrors
 * the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesTrackerFactory implements Factory {
  private final CoordinationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public ProvidesTrackerFactory(CoordinationModule module, Provider<Context> contextProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<AppSettings> appSettingsProvider) {
    // These asserts are active only when assertions are enabled; otherwise a null provider shows
    // up as a NullPointerException in provide().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert localBroadcastManagerProvider != null;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public Tracker provide() {
    // Resolves Context, then LocalBroadcastManager, then AppSettings, matching
    // provideBroadcastNotifier's parameters. If the module returns null, checkNotNull throws
    // NullPointerException with the message shown rather than returning it.
    return Preconditions.checkNotNull(
        module.provideBroadcastNotifier(contextProvider.get(), localBroadcastManagerProvider.get(), appSettingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Tracker> create(CoordinationModule module,
      Provider<Context> contextProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new ProvidesTrackerFactory(module, contextProvider, localBroadcastManagerProvider, appSettingsProvider);
  }
}
