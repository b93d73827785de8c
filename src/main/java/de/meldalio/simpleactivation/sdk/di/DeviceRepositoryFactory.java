/*
 * Supplies a ContactGroupsSource by passing the Context from its single provider to
 * RepositoryModule2.provideContactGroupProvider on each call. That result type is what
 * ActivationRepositoryFactory and DeviceStatusRepositoryFactory take as their device input.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource;

import javax.inject.Provider;

public final class DeviceRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  public DeviceRepositoryFactory(RepositoryModule2 module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public ContactGroupsSource provide() {
    // A null module result becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideContactGroupProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor, typed as a Factory of ContactGroupsSource.
   */
  public static Factory<ContactGroupsSource> create(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    return new DeviceRepositoryFactory(module, contextProvider);
  }
}
