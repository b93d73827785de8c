/*
 * Supplies an AccountAssigner to the dependency graph by handing the AccountManager from its
 * provider to AppModule.provideAccountRepository. Nothing is cached here: every get() asks the
 * provider again and calls the module method again.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.accounts.AccountManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.AccountAssigner;

import javax.inject.Provider;

public final class AccountRepositoryFactory implements Factory<AccountAssigner> {
  private final AppModule module;

  private final Provider<AccountManager> accountManager;

  public AccountRepositoryFactory(AppModule module, Provider<AccountManager> accountManager) {
    // These asserts only run when assertions are enabled; without them a null argument is stored
    // and surfaces as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert accountManager != null;
    this.accountManager = accountManager;
  }

  @Override
  public AccountAssigner get() {
    return provideAccountRepository();
  }

  public static Factory<AccountAssigner> create(AppModule module,
      Provider<AccountManager> accountManager) {
    return new AccountRepositoryFactory(module, accountManager);
  }

  public AccountAssigner provideAccountRepository() {
    return Preconditions.checkNotNull(module.provideAccountRepository(accountManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
