/*
 * Hands out the more-info page presenter by calling the module's no-argument createMorePresenter
 * on each get() and refusing a null result.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoPageContract;

public final class MoreFactory implements Factory<MoreInfoPageContract.MoreInfoPagePresenter> {
  private final PresenterFactory module;

  public MoreFactory(PresenterFactory module) {
    // No other state exists, so this one check, active only under -ea, is the whole constructor
    // contract.
    assert module != null;
    this.module = module;
  }

  @Override
  public MoreInfoPageContract.MoreInfoPagePresenter get() {
    return Preconditions.checkNotNull(module.createMorePresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MoreInfoPageContract.MoreInfoPagePresenter> create(PresenterFactory module) {
    return new MoreFactory(module);
  }
}
