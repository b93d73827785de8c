/*
 * Supplies the swipe dialog presenter by calling PresenterFactory.createMoreInfoPresenter with the
 * AppSettings its Provider returns at call time. A NullPointerException is thrown if the module
 * returns null.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.more.SwipeDialogContract;

import javax.inject.Provider;

public final class MorePresenterFactory implements Factory {
  private final PresenterFactory useCases;

  /**
   * Held as a Provider so AppSettings is obtained on each provide(), not once when this factory is
   * built.
   */
  private final Provider<AppSettings> activationRepository;

  public MorePresenterFactory(PresenterFactory useCases,
      Provider<AppSettings> activationRepository) {
    assert useCases != null;
    this.useCases = useCases;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
  }

  public static Factory<SwipeDialogContract.SwipeDialogPresenter> create(
      PresenterFactory useCases,
      Provider<AppSettings> activationRepository) {
    return new MorePresenterFactory(useCases, activationRepository);
  }

  public SwipeDialogContract.SwipeDialogPresenter provide() {
    // checkNotNull returns its argument unchanged when it is non-null, so the presenter passes
    // straight through.
    return Preconditions.checkNotNull(
        useCases.createMoreInfoPresenter(this.activationRepository.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
