/*
 * Supplies a CalendarEventPersister by passing the FileRepository from the apiClient provider into
 * RepositoryModule.provideCalendarEventPersister. The factory holds only the module and the
 * provider, so each get() builds its result by calling both again.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersister;

import javax.inject.Provider;

public final class ActivationStoreFactory implements Factory<CalendarEventPersister> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  public ActivationStoreFactory(RepositoryModule module, Provider<FileRepository> apiClient) {
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
  }

  @Override
  public CalendarEventPersister get() {
    return provideActivationStore();
  }

  public static Factory<CalendarEventPersister> create(RepositoryModule module,
      Provider<FileRepository> apiClient) {
    return new ActivationStoreFactory(module, apiClient);
  }

  public CalendarEventPersister provideActivationStore() {
    // Preconditions.checkNotNull turns a null from the module into a NullPointerException carrying
    // this message, so callers never receive null.
    return Preconditions.checkNotNull(module.provideCalendarEventPersister(apiClient.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
