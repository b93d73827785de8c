/*
 * Builds a SelectionListener through AppModule.providePackageRepository from a Context taken from
 * its provider. Nothing is stored, so a new one is built for each get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.SelectionListener;

import javax.inject.Provider;

public final class PreferencesRepositoryFactory2 implements Factory<SelectionListener> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public PreferencesRepositoryFactory2 (AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public SelectionListener get() {
    // checkNotNull passes a non-null SelectionListener through unchanged and throws a
    // NullPointerException with the message below for null.
    return Preconditions.checkNotNull(
        module.providePackageRepository(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SelectionListener> create(AppModule module, Provider<Context> contextProvider) {
    return new PreferencesRepositoryFactory2 (module, contextProvider);
  }
}
