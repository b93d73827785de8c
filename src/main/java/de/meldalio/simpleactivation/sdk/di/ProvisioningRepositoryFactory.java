/*
 * Builds a BatchRestorer by passing a Context, a FileRepository and a BackupListener to
 * RestoreModule.provideCallLogRestorer. The three providers are stored at construction and read
 * again on each provide or get, so every call asks the module for a new result. The inputs match
 * those of BusinessRepositoryFactory and SubscriptionRepositoryFactory.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer;

import javax.inject.Provider;

public final class ProvisioningRepositoryFactory implements Factory {
  private final RestoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> networkProvider;

  private final Provider<BackupListener> useCaseProvider;

  public ProvisioningRepositoryFactory(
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

  public BatchRestorer provide() {
    // A null from provideCallLogRestorer makes checkNotNull throw a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        module.provideCallLogRestorer(
                contextProvider.get(), networkProvider.get(), useCaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Static counterpart of the constructor, typed as a Factory of BatchRestorer.
   */
  public static Factory<BatchRestorer> create(
      RestoreModule module,
      Provider<Context> contextProvider,
      Provider<FileRepository> networkProvider,
      Provider<BackupListener> useCaseProvider) {
    return new ProvisioningRepositoryFactory(
        module, contextProvider, networkProvider, useCaseProvider);
  }
}
