/*
 * Builds a CalendarLookup by passing a Context, a FileRepository and a BackupListener to
 * RestoreModule.provideCalendarRestorer. The three providers are fixed at construction and read
 * again on every provide or get, so each call yields a fresh module result.
 * BusinessRepositoryFactory and ProvisioningRepositoryFactory take the same inputs from the same
 * module.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup;

import javax.inject.Provider;

public final class SubscriptionRepositoryFactory implements Factory {
  private final RestoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  private final Provider<BackupListener> useCaseProvider;

  public SubscriptionRepositoryFactory(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider) {
    // Asserts check the arguments only when assertions are enabled.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert useCaseProvider != null;
    this.useCaseProvider = useCaseProvider;
  }

  public CalendarLookup provide() {
    // A null from provideCalendarRestorer makes checkNotNull throw a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        module.provideCalendarRestorer(
                contextProvider.get(), networkProvider.get(), useCaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Static counterpart of the constructor, typed as a Factory of CalendarLookup.
   */
  public static Factory<CalendarLookup> create(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider) {
    return new SubscriptionRepositoryFactory(
        module, contextProvider, networkProvider, useCaseProvider);
  }
}
