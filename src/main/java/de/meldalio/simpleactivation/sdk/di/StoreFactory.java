/*
 * Supplies a SizeProvider from RepositoryModule2.provideSizeProvider, which takes no arguments.
 * The factory therefore holds only the module and calls it afresh on each get or provide.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

public final class StoreFactory implements Factory {
  private final RepositoryModule2 module;

  public StoreFactory(RepositoryModule2 module) {
    assert module != null;
    this.module = module;
  }

  public SizeProvider provide() {
    // A null module result becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideSizeProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  public static Factory<SizeProvider> create(RepositoryModule2 module) {
    return new StoreFactory(module);
  }
}
