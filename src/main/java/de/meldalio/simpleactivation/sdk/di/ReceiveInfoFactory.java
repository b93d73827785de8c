/*
 * Produces the receive info presenter. provide() takes a Context, an EventBus and a
 * WifiP2pConnectionCallbacks from their Providers and passes them to
 * PresenterFactory.createReceiveProtocolPresenter, then null-checks the result. The constructor
 * only stores the four references and builds nothing, and create() just wraps the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveInfoContract;

import javax.inject.Provider;

/**
 * Builds a ReceiveInfoContract.ReceivePresenter via createReceiveProtocolPresenter. It is a separate
 * binding from ReceiveContract.ReceivePresenter, so the two types do not share instances.
 */
public final class ReceiveInfoFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<Context> context;

  private final Provider<EventBus> sessionManager;

  private final Provider<WifiP2pConnectionCallbacks> transferService;

  public ReceiveInfoFactory(PresenterFactory useCases,
      Provider<Context> context,
      Provider<EventBus> sessionManager,
      Provider<WifiP2pConnectionCallbacks> transferService) {
    // Active only when assertions are enabled. Otherwise a null Provider is accepted and fails
    // with a NullPointerException when provide() calls get() on it.
    assert useCases != null;
    this.useCases = useCases;
    assert context != null;
    this.context = context;
    assert sessionManager != null;
    this.sessionManager = sessionManager;
    assert transferService != null;
    this.transferService = transferService;
  }

  public static Factory<ReceiveInfoContract.ReceivePresenter> create(
      PresenterFactory useCases,
      Provider<Context> context,
      Provider<EventBus> sessionManager,
      Provider<WifiP2pConnectionCallbacks> transferService) {
    return new ReceiveInfoFactory(useCases, context, sessionManager, transferService);
  }

  public ReceiveInfoContract.ReceivePresenter provide() {
    // The Providers are queried in argument order: context, then sessionManager, then
    // transferService. If createReceiveProtocolPresenter returns null, checkNotNull throws with
    // the message below.
    return Preconditions.checkNotNull(
        useCases.createReceiveProtocolPresenter(this.context.get(), this.sessionManager.get(), this.transferService.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Forwards to provide(), so each call goes back to the module.
    return provide();
  }
}
