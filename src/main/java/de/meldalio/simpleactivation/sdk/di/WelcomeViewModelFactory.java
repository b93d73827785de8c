/*
 * Supplies the WelcomeContract.AppInfoPresenter by passing AppSettings from its provider to
 * PresenterFactory.createAppInfoPresenter. Each get() asks the provider and the module again, so
 * whether callers share a presenter is decided by the module and the provider, not by this class.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract;

import javax.inject.Provider;

public final class WelcomeViewModelFactory implements Factory<WelcomeContract.AppInfoPresenter> {
  private final PresenterFactory module;

  private final Provider<AppSettings> localStorage;

  public WelcomeViewModelFactory(PresenterFactory module, Provider<AppSettings> localStorage) {
    // These asserts run only when assertions are enabled.
    assert module != null;
    this.module = module;
    assert localStorage != null;
    this.localStorage = localStorage;
  }

  @Override
  public WelcomeContract.AppInfoPresenter get() {
    return provideWelcomeViewModel();
  }

  public static Factory<WelcomeContract.AppInfoPresenter> create(PresenterFactory module,
      Provider<AppSettings> localStorage) {
    return new WelcomeViewModelFactory(module, localStorage);
  }

  public WelcomeContract.AppInfoPresenter provideWelcomeViewModel() {
    // If createAppInfoPresenter returns null, checkNotNull throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.createAppInfoPresenter(localStorage.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
