/*
 * Supplies the ConnectDevicesContract presenter by passing AppSettings, read from its Provider at
 * call time, to PresenterFactory.createSetupFlowPresenter. It takes the same single dependency as
 * SetupPresenterFactory but calls a different module method.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract;

import javax.inject.Provider;

public final class SetupStepFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<AppSettings> activationRepository;

  public SetupStepFactory(PresenterFactory useCases, Provider<AppSettings> activationRepository) {
    // Skipped unless assertions are enabled, so a null Provider then fails only inside provide().
    assert useCases != null;
    this.useCases = useCases;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
  }

  public static Factory<ConnectDevicesContract.ConnectDevicesPresenter> create(
      PresenterFactory useCases,
      Provider<AppSettings> activationRepository) {
    return new SetupStepFactory(useCases, activationRepository);
  }

  public ConnectDevicesContract.ConnectDevicesPresenter provide() {
    // Calls the module afresh on every provide() or get(). A null return becomes a
    // NullPointerException rather than a null presenter.
    return Preconditions.checkNotNull(
        useCases.createSetupFlowPresenter(this.activationRepository.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
