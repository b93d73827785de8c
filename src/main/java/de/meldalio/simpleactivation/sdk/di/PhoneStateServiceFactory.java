/*
 * Produces a Pausable for the graph by passing the provider's Context to
 * AppModule.provideResourceProvider, repeating both steps on every get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.Pausable;

import javax.inject.Provider;

public final class PhoneStateServiceFactory implements Factory<Pausable> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public PhoneStateServiceFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Pausable get() {
    // Because of the non-null check, a Pausable consumer never receives null from this factory; a
    // null return throws instead.
    return Preconditions.checkNotNull(
        module.provideResourceProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Pausable> create(AppModule module, Provider<Context> contextProvider) {
    return new PhoneStateServiceFactory(module, contextProvider);
  }
}
