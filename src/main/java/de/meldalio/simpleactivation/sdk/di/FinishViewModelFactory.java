/*
 * Supplies the FinishContract.FinishPresenter by calling PresenterFactory.createFinishPresenter
 * with a Context and an AppManager from their providers. Each get() reads both providers again,
 * context before deviceInfo, and calls the module again, so this class keeps no presenter of its
 * own.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.ui.finish.FinishContract;

import javax.inject.Provider;

public final class FinishViewModelFactory implements Factory<FinishContract.FinishPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<AppManager> deviceInfo;

  public FinishViewModelFactory(PresenterFactory module, Provider<Context> context,
      Provider<AppManager> deviceInfo) {
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert deviceInfo != null;
    this.deviceInfo = deviceInfo;
  }

  @Override
  public FinishContract.FinishPresenter get() {
    return provideFinishViewModel();
  }

  /**
   * Does the same as the constructor but returns the Factory interface type.
   */
  public static Factory<FinishContract.FinishPresenter> create(PresenterFactory module,
      Provider<Context> context, Provider<AppManager> deviceInfo) {
    return new FinishViewModelFactory(module, context, deviceInfo);
  }

  public FinishContract.FinishPresenter provideFinishViewModel() {
    // A null presenter from the module is turned into a NullPointerException with this message.
    return Preconditions.checkNotNull(module.createFinishPresenter(context.get(), deviceInfo.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
