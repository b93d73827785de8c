/*
 * Supplies a VideoBackupProvider by passing the Context from its single provider to
 * RepositoryModule2.provideVideoProvider on every get or provide call, with no caching.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider;

import javax.inject.Provider;

public final class CacheRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  public CacheRepositoryFactory(RepositoryModule2 module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public VideoBackupProvider provide() {
    // checkNotNull turns a null module result into a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideVideoProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor; the result can fill the video slot of
   * AggregateRepositoryFactory.
   */
  public static Factory<VideoBackupProvider> create(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    return new CacheRepositoryFactory(module, contextProvider);
  }
}
