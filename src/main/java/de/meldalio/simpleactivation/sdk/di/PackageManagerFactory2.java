/*
 * Supplies the platform PackageManager to injection points via AppModule.providePackageManager,
 * using a Context fetched from its provider on every get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.content.pm.PackageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PackageManagerFactory2 implements Factory<PackageManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public PackageManagerFactory2(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PackageManager get() {
    // A null from the module becomes a NullPointerException with this message instead of an
    // injected null.
    return Preconditions.checkNotNull(
        module.providePackageManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PackageManager> create(AppModule module, Provider<Context> contextProvider) {
    return new PackageManagerFactory2(module, contextProvider);
  }
}
