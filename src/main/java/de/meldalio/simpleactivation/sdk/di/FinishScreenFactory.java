/*
 * Creates the SendFinishContract.SendPresenter. Each provide() pulls a Context, an AppManager and
 * a Tracker from their Providers, in that order, and passes them to
 * PresenterFactory.createFinishAnalyticsPresenter. A null presenter raises a NullPointerException
 * at once instead of reaching the caller.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishContract;

import javax.inject.Provider;

public final class FinishScreenFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<Context> context;

  private final Provider<AppManager> activationManager;

  private final Provider<Tracker> receiveManager;

  /**
   * Only stores the Providers and calls none of them, so building this factory creates no
   * AppManager or Tracker. The asserts below are checked only when assertions are enabled.
   */
  public FinishScreenFactory(PresenterFactory useCases,
      Provider<Context> context,
      Provider<AppManager> activationManager,
      Provider<Tracker> receiveManager) {
    assert useCases != null;
    this.useCases = useCases;
    assert context != null;
    this.context = context;
    assert activationManager != null;
    this.activationManager = activationManager;
    assert receiveManager != null;
    this.receiveManager = receiveManager;
  }

  public static Factory<SendFinishContract.SendPresenter> create(
      PresenterFactory useCases,
      Provider<Context> context,
      Provider<AppManager> activationManager,
      Provider<Tracker> receiveManager) {
    // Adds nothing beyond the constructor. It exposes the instance through the typed Factory
    // interface.
    return new FinishScreenFactory(useCases, context, activationManager, receiveManager);
  }

  public SendFinishContract.SendPresenter provide() {
    return Preconditions.checkNotNull(
        useCases.createFinishAnalyticsPresenter(this.context.get(), this.activationManager.get(), this.receiveManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Each call runs provide() again, producing a new call to createFinishAnalyticsPresenter.
    return provide();
  }
}
