/*
 * Builds a CalendarEventProvider by handing RepositoryModule2.provideCalendarEventProvider a
 * Context and a SizeProvider, both read from their Providers when provide() runs. A null result is
 * rejected with a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class CacheFactory implements Factory {
  private final RepositoryModule2 repositoryModule;

  private final Provider<Context> context;

  private final Provider<SizeProvider> fileStore;

  public CacheFactory(RepositoryModule2 repositoryModule, Provider<Context> context,
      Provider<SizeProvider> fileStore) {
    // Java asserts run only when assertions are enabled. With them off, a null dependency is
    // stored here and fails later, at the first provide().
    assert repositoryModule != null;
    this.repositoryModule = repositoryModule;
    assert context != null;
    this.context = context;
    assert fileStore != null;
    this.fileStore = fileStore;
  }

  public static Factory<CalendarEventProvider> create(RepositoryModule2 repositoryModule,
      Provider<Context> context, Provider<SizeProvider> fileStore) {
    return new CacheFactory(repositoryModule, context, fileStore);
  }

  public CalendarEventProvider provide() {
    // Java evaluates arguments left to right, so context.get() runs before fileStore.get() on
    // every call.
    return Preconditions.checkNotNull(
        repositoryModule.provideCalendarEventProvider(this.context.get(), this.fileStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
