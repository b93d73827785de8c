/*
 * Supplies the StartContract presenter from PresenterFactory.createStartPresenter, which takes no
 * arguments, and rejects a null result.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.ui.start.StartContract;

public final class StartPresenterFactory implements Factory {
  private final PresenterFactory useCases;

  public StartPresenterFactory(PresenterFactory useCases) {
    assert useCases != null;
    this.useCases = useCases;
  }

  public static Factory<StartContract.StartPresenter> create(PresenterFactory useCases) {
    return new StartPresenterFactory(useCases);
  }

  public StartContract.StartPresenter provide() {
    // With no Providers involved, each call depends only on the module and calls
    // createStartPresenter again.
    return Preconditions.checkNotNull(
        useCases.createStartPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
