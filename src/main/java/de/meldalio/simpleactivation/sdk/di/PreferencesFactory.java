/*
 * Supplies an AudioBackupProvider from RepositoryModule2.provideAudioProvider, given a Context
 * read from the injected Provider at call time. A null result is rejected.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider;

import javax.inject.Provider;

public final class PreferencesFactory implements Factory {
  private final RepositoryModule2 repositoryModule;

  private final Provider<Context> context;

  public PreferencesFactory(RepositoryModule2 repositoryModule, Provider<Context> context) {
    assert repositoryModule != null;
    this.repositoryModule = repositoryModule;
    assert context != null;
    this.context = context;
  }

  public static Factory<AudioBackupProvider> create(RepositoryModule2 repositoryModule,
      Provider<Context> context) {
    return new PreferencesFactory(repositoryModule, context);
  }

  public AudioBackupProvider provide() {
    // Every get() or provide() calls provideAudioProvider again. Whether the same object comes
    // back each time is decided by the module, not here.
    return Preconditions.checkNotNull(
        repositoryModule.provideAudioProvider(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
