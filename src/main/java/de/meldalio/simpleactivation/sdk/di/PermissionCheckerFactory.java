/*
 * Dagger factory that builds a PermissionChecker by passing a Context from its provider to
 * BusinessModule.provideContextHolder. The Context is looked up and the module is called on every
 * get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.PermissionChecker;

import javax.inject.Provider;

public final class PermissionCheckerFactory implements Factory<PermissionChecker> {
  private final BusinessModule businessModule;

  /**
   * Resolved only inside get(), so the Context is fetched when a PermissionChecker is actually
   * requested.
   */
  private final Provider<Context> contextProvider;

  public PermissionCheckerFactory(BusinessModule businessModule, Provider<Context> contextProvider) {
    assert businessModule != null;
    this.businessModule = businessModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PermissionChecker get() {
    // A null from provideContextHolder is rejected by checkNotNull with a NullPointerException.
    return Preconditions.checkNotNull(businessModule.provideContextHolder(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PermissionChecker> create(BusinessModule businessModule,
      Provider<Context> contextProvider) {
    return new PermissionCheckerFactory(businessModule, contextProvider);
  }
}
