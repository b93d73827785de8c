/*
 * Supplies the SwitchOldDeviceContract presenter by passing AppSettings, read from its Provider on
 * each call, to PresenterFactory.createSetupLanguagePresenter, and rejects a null result.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract;

import javax.inject.Provider;

public final class SetupPresenterFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<AppSettings> activationRepository;

  public SetupPresenterFactory(PresenterFactory useCases,
      Provider<AppSettings> activationRepository) {
    // Only active when assertions are enabled. A null Provider otherwise fails on the first
    // provide().
    assert useCases != null;
    this.useCases = useCases;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
  }

  public static Factory<SwitchOldDeviceContract.SwitchOldDevicePresenter> create(
      PresenterFactory useCases,
      Provider<AppSettings> activationRepository) {
    return new SetupPresenterFactory(useCases, activationRepository);
  }

  public SwitchOldDeviceContract.SwitchOldDevicePresenter provide() {
    // Queries the Provider again and calls createSetupLanguagePresenter again on each call, so the
    // result is not memoized here. A null from the module raises a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        useCases.createSetupLanguagePresenter(this.activationRepository.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
