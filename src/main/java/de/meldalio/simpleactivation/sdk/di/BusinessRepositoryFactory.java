/*
 * Builds an EventRestorer by passing a Context, a FileRepository and a BackupListener to
 * RestoreModule.provideCalendarEventRestorer. Each provide or get call reads the three providers
 * again and calls the module anew, so no result is kept. ProvisioningRepositoryFactory and
 * SubscriptionRepositoryFactory take the same three inputs from the same module for their own
 * results.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer;

import javax.inject.Provider;

public final class BusinessRepositoryFactory implements Factory {
  private final RestoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  private final Provider<BackupListener> useCaseProvider;

  public BusinessRepositoryFactory(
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

  public EventRestorer provide() {
    // A null from the module triggers a NullPointerException carrying the message below instead of
    // handing null to the caller.
    return Preconditions.checkNotNull(
        module.provideCalendarEventRestorer(
                contextProvider.get(), networkProvider.get(), useCaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Returns the new factory typed as a Factory of EventRestorer.
   */
  public static Factory<EventRestorer> create(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider) {
    return new BusinessRepositoryFactory(module, contextProvider, networkProvider, useCaseProvider);
  }
}
