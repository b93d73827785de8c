/*
 * Supplies a PermissionChecker by passing the Context from its provider to
 * CoordinationModule.providePermissionChecker. The Context is looked up only when provide() runs,
 * not when the constructor or create() builds the factory.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.PermissionChecker;

import javax.inject.Provider;

public final class ProvidesPermissionCheckerFactory implements Factory {
  private final CoordinationModule module;

  private final Provider<Context> contextProvider;

  public ProvidesPermissionCheckerFactory(CoordinationModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public PermissionChecker provide() {
    // A null PermissionChecker from the module is turned into a NullPointerException that carries
    // the message below.
    return Preconditions.checkNotNull(
        module.providePermissionChecker(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PermissionChecker> create(CoordinationModule module,
      Provider<Context> contextProvider) {
    return new ProvidesPermissionCheckerFactory(module, contextProvider);
  }
}
