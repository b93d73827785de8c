/*
 * Supplies the PersisterFacade by calling RepositoryModule.provideDataPersister with a
 * FileRepository and six persisters: ContactPersister, CalendarPersister, CalendarEventPersister,
 * CallLogPersister, SmsPersister and SettingsPersister. Each dependency comes from its own
 * provider, held in a field whose name differs from its type, for example configStore holds the
 * ContactPersister provider and simStore the SettingsPersister provider. Nothing is cached; every
 * get() reads all seven providers and calls the module again.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersister;
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersister;
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersister;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister;
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister;

import javax.inject.Provider;

public final class RepositoryAggregateFactory implements Factory<PersisterFacade> {
  private final RepositoryModule module;

  private final Provider<FileRepository> apiClient;

  private final Provider<ContactPersister> configStore;

  private final Provider<CalendarPersister> deviceStore;

  private final Provider<CalendarEventPersister> activationStore;

  private final Provider<CallLogPersister> profileStore;

  private final Provider<SmsPersister> tokenStore;

  private final Provider<SettingsPersister> simStore;

  public RepositoryAggregateFactory(RepositoryModule module, Provider<FileRepository> apiClient,
      Provider<ContactPersister> configStore, Provider<CalendarPersister> deviceStore,
      Provider<CalendarEventPersister> activationStore,
      Provider<CallLogPersister> profileStore, Provider<SmsPersister> tokenStore,
      Provider<SettingsPersister> simStore) {
    // Each argument is checked only when assertions are enabled; a null that gets past them causes
    // a NullPointerException during get().
    assert module != null;
    this.module = module;
    assert apiClient != null;
    this.apiClient = apiClient;
    assert configStore != null;
    this.configStore = configStore;
    assert deviceStore != null;
    this.deviceStore = deviceStore;
    assert activationStore != null;
    this.activationStore = activationStore;
    assert profileStore != null;
    this.profileStore = profileStore;
    assert tokenStore != null;
    this.tokenStore = tokenStore;
    assert simStore != null;
    this.simStore = simStore;
  }

  @Override
  public PersisterFacade get() {
    return provideRepositoryAggregate();
  }

  public static Factory<PersisterFacade> create(RepositoryModule module,
      Provider<FileRepository> apiClient, Provider<ContactPersister> configStore,
      Provider<CalendarPersister> deviceStore, Provider<CalendarEventPersister> activationStore,
      Provider<CallLogPersister> profileStore, Provider<SmsPersister> tokenStore,
      Provider<SettingsPersister> simStore) {
    // Static entry point equal to the constructor, returning the Factory interface type.
    return new RepositoryAggregateFactory(module, apiClient, configStore, deviceStore, activationStore, profileStore, tokenStore, simStore);
  }

  public PersisterFacade provideRepositoryAggregate() {
    // Java evaluates the arguments left to right, so the providers are asked in the order
    // apiClient, configStore, deviceStore, activationStore, profileStore, tokenStore, simStore,
    // and a null result from the module then throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideDataPersister(apiClient.get(), configStore.get(), deviceStore.get(), activationStore.get(), profileStore.get(), tokenStore.get(), simStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
