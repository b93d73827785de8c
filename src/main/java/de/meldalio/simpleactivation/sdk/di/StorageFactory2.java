/*
 * Supplies an AppBackupProvider from RepositoryModule2.provideApkProvider, given a Context read
 * from its Provider at call time. A null result is rejected.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider;

import javax.inject.Provider;

public final class StorageFactory2 implements Factory {
  private final RepositoryModule2 repositoryModule;

  private final Provider<Context> context;

  public StorageFactory2(RepositoryModule2 repositoryModule,
      Provider<Context> context) {
    assert repositoryModule != null;
    this.repositoryModule = repositoryModule;
    assert context != null;
    this.context = context;
  }

  public static Factory<AppBackupProvider> create(RepositoryModule2 repositoryModule,
      Provider<Context> context) {
    return new StorageFactory2(repositoryModule, context);
  }

  public AppBackupProvider provide() {
    // Each get() or provide() calls provideApkProvider again and nothing is cached here. A null
    // return throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        repositoryModule.provideApkProvider(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
