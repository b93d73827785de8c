/*
 * Dagger factory that builds a Tracker by calling BusinessModule.provideBroadcastHandler with a
 * Context, a LocalBroadcastManager and an AppSettings. All three are resolved from their providers
 * on every get(), and none is resolved at construction. The resulting Tracker type is the one
 * BusinessMembersInjector assigns to TrackingPage.analyticsTracker.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class TrackerFactory implements Factory<Tracker> {
  private final BusinessModule businessModule;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the androidx LocalBroadcastManager passed as the second argument.
   */
  private final Provider<LocalBroadcastManager> broadcastManagerProvider;

  /**
   * Supplies the AppSettings passed as the third argument. The same type is injected into the
   * debug pages as preferences.
   */
  private final Provider<AppSettings> repositoryProvider;

  public TrackerFactory(BusinessModule businessModule, Provider<Context> contextProvider,
      Provider<LocalBroadcastManager> broadcastManagerProvider,
      Provider<AppSettings> repositoryProvider) {
    // The asserts check for null providers only when assertions are enabled.
    assert businessModule != null;
    this.businessModule = businessModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert broadcastManagerProvider != null;
    this.broadcastManagerProvider = broadcastManagerProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Tracker get() {
    // Lookups run in the order Context, LocalBroadcastManager, AppSettings. If any of them throws,
    // provideBroadcastHandler is not reached. A null Tracker becomes a NullPointerException.
    return Preconditions.checkNotNull(businessModule.provideBroadcastHandler(contextProvider.get(), broadcastManagerProvider.get(), repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shorthand for the constructor, taking the module and three providers in the same order.
   */
  public static Factory<Tracker> create(BusinessModule businessModule,
      Provider<Context> contextProvider, Provider<LocalBroadcastManager> broadcastManagerProvider,
      Provider<AppSettings> repositoryProvider) {
    return new TrackerFactory(businessModule, contextProvider, broadcastManagerProvider, repositoryProvider);
  }
}
