/*
 * Supplies a DocumentBackupProvider by passing the Context from its single provider to
 * RepositoryModule2.provideDocumentProvider on each get or provide, keeping no instance.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider;

import javax.inject.Provider;

public final class PreferencesRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  public PreferencesRepositoryFactory(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public DocumentBackupProvider provide() {
    // A null module result becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideDocumentProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Equivalent to the constructor; the result fits the document slot of
   * AggregateRepositoryFactory.
   */
  public static Factory<DocumentBackupProvider> create(
      RepositoryModule2 module, Provider<Context> contextProvider) {
    return new PreferencesRepositoryFactory(module, contextProvider);
  }
}
