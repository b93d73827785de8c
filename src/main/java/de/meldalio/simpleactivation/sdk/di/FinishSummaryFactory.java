/*
 * Assembles the transfer overview presenter from five dependencies: a Context, a StatusCallback,
 * AppSettings, an AppManager and a Tracker. provide() reads each from its Provider in that order
 * and passes them by position to PresenterFactory.createFinishSummaryPresenter. The result is
 * checked for null before it is returned.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.network.StatusCallback;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewContract;

import javax.inject.Provider;

public final class FinishSummaryFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<Context> context;

  private final Provider<StatusCallback> contextHolder;

  private final Provider<AppSettings> activationRepository;

  private final Provider<AppManager> activationManager;

  private final Provider<Tracker> receiveManager;

  /**
   * Only keeps the references. No Provider.get() happens until provide(), so dependencies that are
   * expensive or not yet ready are not touched when this factory is wired.
   */
  public FinishSummaryFactory(PresenterFactory useCases,
      Provider<Context> context,
      Provider<StatusCallback> contextHolder,
      Provider<AppSettings> activationRepository,
      Provider<AppManager> activationManager,
      Provider<Tracker> receiveManager) {
    // These asserts have no effect unless assertions are enabled. A null Provider then surfaces as
    // a NullPointerException inside provide().
    assert useCases != null;
    this.useCases = useCases;
    assert context != null;
    this.context = context;
    assert contextHolder != null;
    this.contextHolder = contextHolder;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
    assert activationManager != null;
    this.activationManager = activationManager;
    assert receiveManager != null;
    this.receiveManager = receiveManager;
  }

  public static Factory<TransferOverviewContract.TransferOverviewPresenter> create(
      PresenterFactory useCases,
      Provider<Context> context,
      Provider<StatusCallback> contextHolder,
      Provider<AppSettings> activationRepository,
      Provider<AppManager> activationManager,
      Provider<Tracker> receiveManager) {
    return new FinishSummaryFactory(useCases, context, contextHolder, activationRepository, activationManager, receiveManager);
  }

  public TransferOverviewContract.TransferOverviewPresenter provide() {
    // Makes five Provider.get() calls per provide(), evaluated left to right. The argument order
    // must match createFinishSummaryPresenter's parameter list.
    return Preconditions.checkNotNull(
        useCases.createFinishSummaryPresenter(this.context.get(), this.contextHolder.get(), this.activationRepository.get(), this.activationManager.get(), this.receiveManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Returns Object because the raw Factory type is implemented. The value is the same non-null
    // presenter that provide() returns.
    return provide();
  }
}
