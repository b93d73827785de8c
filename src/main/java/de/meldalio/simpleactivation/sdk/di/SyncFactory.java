/*
 * Builds a BackupCalendarProvider from a Context, a CalendarEventProvider and a SizeProvider, each
 * read from its Provider, passed in that order to RepositoryModule2.provideCalendarProvider. A
 * null result is rejected. CalendarEventProvider is the same type that CacheFactory produces.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class SyncFactory implements Factory {
  private final RepositoryModule2 repositoryModule;

  private final Provider<Context> context;

  /**
   * Held as a Provider, so a CalendarEventProvider is requested on every provide() rather than
   * once at construction.
   */
  private final Provider<CalendarEventProvider> cacheStore;

  private final Provider<SizeProvider> fileStore;

  public SyncFactory(RepositoryModule2 repositoryModule, Provider<Context> context,
      Provider<CalendarEventProvider> cacheStore, Provider<SizeProvider> fileStore) {
    // These asserts run only when assertions are enabled. Otherwise a null Provider is stored and
    // fails at the first provide().
    assert repositoryModule != null;
    this.repositoryModule = repositoryModule;
    assert context != null;
    this.context = context;
    assert cacheStore != null;
    this.cacheStore = cacheStore;
    assert fileStore != null;
    this.fileStore = fileStore;
  }

  public static Factory<BackupCalendarProvider> create(RepositoryModule2 repositoryModule,
      Provider<Context> context, Provider<CalendarEventProvider> cacheStore,
      Provider<SizeProvider> fileStore) {
    return new SyncFactory(repositoryModule, context, cacheStore, fileStore);
  }

  public BackupCalendarProvider provide() {
    // The arguments are resolved left to right: context, then cacheStore, then fileStore. The
    // result must not be null, or checkNotNull throws.
    return Preconditions.checkNotNull(
        repositoryModule.provideCalendarProvider(this.context.get(), this.cacheStore.get(), this.fileStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
