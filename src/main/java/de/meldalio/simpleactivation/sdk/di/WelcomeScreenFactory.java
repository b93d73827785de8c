/*
 * Supplies the WelcomeContractHolder presenter. provide() reads AppSettings, a TransferProtocol
 * and a TransferWriter from their Providers, in that order, and hands them to
 * PresenterFactory.createWelcomeProtocolPresenter. A null result throws instead of being returned.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder;

import javax.inject.Provider;

public final class WelcomeScreenFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<AppSettings> activationRepository;

  private final Provider<TransferProtocol> transferCallback;

  private final Provider<TransferWriter> transferStateStore;

  /**
   * Stores the three Providers unresolved, so a TransferProtocol or TransferWriter is only
   * obtained when a presenter is actually requested.
   */
  public WelcomeScreenFactory(PresenterFactory useCases,
      Provider<AppSettings> activationRepository,
      Provider<TransferProtocol> transferCallback,
      Provider<TransferWriter> transferStateStore) {
    // Checked only when assertions are enabled. Without them, a null Provider surfaces as a
    // NullPointerException in provide().
    assert useCases != null;
    this.useCases = useCases;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
    assert transferCallback != null;
    this.transferCallback = transferCallback;
    assert transferStateStore != null;
    this.transferStateStore = transferStateStore;
  }

  public static Factory<WelcomeContractHolder.WelcomePresenter> create(
      PresenterFactory useCases,
      Provider<AppSettings> activationRepository,
      Provider<TransferProtocol> transferCallback,
      Provider<TransferWriter> transferStateStore) {
    return new WelcomeScreenFactory(useCases, activationRepository, transferCallback, transferStateStore);
  }

  public WelcomeContractHolder.WelcomePresenter provide() {
    // Each call repeats the three lookups and calls createWelcomeProtocolPresenter again.
    // checkNotNull turns a null result into a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        useCases.createWelcomeProtocolPresenter(this.activationRepository.get(), this.transferCallback.get(), this.transferStateStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
