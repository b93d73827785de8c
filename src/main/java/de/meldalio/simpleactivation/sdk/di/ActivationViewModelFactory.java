/*
 * Supplies the CancelContract.CancelPresenter by calling PresenterFactory.createAppPresenter with
 * an AppManager, AppSettings and EventBus taken from three providers. The providers are stored at
 * construction and read again on every get(), so whether callers share one presenter depends on
 * the module and the providers, not on this class.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelContract;

import javax.inject.Provider;

public final class ActivationViewModelFactory implements Factory<CancelContract.CancelPresenter> {
  private final PresenterFactory module;

  private final Provider<AppManager> deviceInfo;

  private final Provider<AppSettings> localStorage;

  private final Provider<EventBus> userSession;

  public ActivationViewModelFactory(PresenterFactory module, Provider<AppManager> deviceInfo,
      Provider<AppSettings> localStorage, Provider<EventBus> userSession) {
    // Each assert guards one argument only when assertions are enabled; otherwise a null is kept
    // and fails at get().
    assert module != null;
    this.module = module;
    assert deviceInfo != null;
    this.deviceInfo = deviceInfo;
    assert localStorage != null;
    this.localStorage = localStorage;
    assert userSession != null;
    this.userSession = userSession;
  }

  @Override
  public CancelContract.CancelPresenter get() {
    return provideActivationViewModel();
  }

  public static Factory<CancelContract.CancelPresenter> create(PresenterFactory module,
      Provider<AppManager> deviceInfo, Provider<AppSettings> localStorage,
      Provider<EventBus> userSession) {
    return new ActivationViewModelFactory(module, deviceInfo, localStorage, userSession);
  }

  public CancelContract.CancelPresenter provideActivationViewModel() {
    // Arguments are evaluated left to right, so deviceInfo, localStorage and userSession are asked
    // in that order before the module is called.
    return Preconditions.checkNotNull(module.createAppPresenter(deviceInfo.get(), localStorage.get(), userSession.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
