/*
 * Supplies an AccountManager by passing the Context from its provider to
 * AppModule.provideAccountManager on each provide() call, and rejects a null result. The
 * constructor and the static create() build the same factory, and get() just forwards to
 * provide().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvidesAccountManagerFactory implements Factory {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvidesAccountManagerFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  public AccountManager provide() {
    // If the module returns null, checkNotNull throws NullPointerException carrying the message
    // shown instead of handing null to the caller.
    return Preconditions.checkNotNull(
        module.provideAccountManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountManager> create(AppModule module,
      Provider<Context> contextProvider) {
    return new ProvidesAccountManagerFactory(module, contextProvider);
  }
}
