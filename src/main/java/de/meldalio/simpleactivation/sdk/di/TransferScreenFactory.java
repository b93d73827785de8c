/*
 * Creates the TransferContract presenter. provide() reads an EventBus, a
 * WifiP2pConnectionCallbacks, AppSettings and a Tracker from their Providers and passes them in
 * that order to PresenterFactory.createTransferProtocolPresenter. A null result raises a
 * NullPointerException. Unlike ReceiveInfoFactory, which takes the same EventBus and callback
 * types, no Context is involved.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferContract;

import javax.inject.Provider;

public final class TransferScreenFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<EventBus> sessionManager;

  private final Provider<WifiP2pConnectionCallbacks> transferService;

  private final Provider<AppSettings> activationRepository;

  private final Provider<Tracker> receiveManager;

  /**
   * Only stores the Providers. Nothing is resolved until provide(), so building this factory does
   * not touch the EventBus or the Wi-Fi P2P callbacks.
   */
  public TransferScreenFactory(PresenterFactory useCases,
      Provider<EventBus> sessionManager,
      Provider<WifiP2pConnectionCallbacks> transferService,
      Provider<AppSettings> activationRepository,
      Provider<Tracker> receiveManager) {
    // Enforced only when assertions are enabled. A null Provider otherwise fails later, inside
    // provide().
    assert useCases != null;
    this.useCases = useCases;
    assert sessionManager != null;
    this.sessionManager = sessionManager;
    assert transferService != null;
    this.transferService = transferService;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
    assert receiveManager != null;
    this.receiveManager = receiveManager;
  }

  public static Factory<TransferContract.TransferPresenter> create(
      PresenterFactory useCases,
      Provider<EventBus> sessionManager,
      Provider<WifiP2pConnectionCallbacks> transferService,
      Provider<AppSettings> activationRepository,
      Provider<Tracker> receiveManager) {
    return new TransferScreenFactory(useCases, sessionManager, transferService, activationRepository, receiveManager);
  }

  public TransferContract.TransferPresenter provide() {
    // Four get() calls run left to right on each provide(), and no result is cached here. The
    // argument order must match createTransferProtocolPresenter's parameters.
    return Preconditions.checkNotNull(
        useCases.createTransferProtocolPresenter(this.sessionManager.get(), this.transferService.get(), this.activationRepository.get(), this.receiveManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Returns Object because the raw Factory type is implemented. The value is the non-null
    // presenter from provide().
    return provide();
  }
}
