/*
 * Builds a WriteSettingsHandler for the Dagger graph by passing a Context and an AppSettings, each
 * taken from its own provider, into AppModule.provideStorageRepository. Nothing is cached here, so
 * every get() call queries both providers and calls the module method again.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class AccountRepositoryFactory2 implements Factory<WriteSettingsHandler> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> databaseRepositoryProvider;

  public AccountRepositoryFactory2(AppModule module, Provider<Context> contextProvider, Provider<AppSettings> databaseRepositoryProvider) {
    // These asserts only run when assertions are enabled; otherwise a null argument is stored and
    // fails later with a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert databaseRepositoryProvider != null;
    this.databaseRepositoryProvider = databaseRepositoryProvider;
  }

  @Override
  public WriteSettingsHandler get() {
    // Java evaluates arguments left to right, so the Context provider is called before the
    // AppSettings provider.
    return Preconditions.checkNotNull(
        module.provideStorageRepository(contextProvider.get(), databaseRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WriteSettingsHandler> create(AppModule module, Provider<Context> contextProvider, Provider<AppSettings> databaseRepositoryProvider) {
    return new AccountRepositoryFactory2(module, contextProvider, databaseRepositoryProvider);
  }
}
