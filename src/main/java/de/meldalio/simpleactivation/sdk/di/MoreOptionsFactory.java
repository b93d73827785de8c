/*
 * Supplies the more-info tutorial presenter from a single dependency. get() resolves AppSettings
 * from its provider and passes it to the module's createMoreSettingsPresenter.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialContract;

public final class MoreOptionsFactory implements Factory<MoreInfoTutorialContract.MoreInfoTutorialPresenter> {
  private final PresenterFactory module;

  private final Provider<AppSettings> appSettingsProvider;

  public MoreOptionsFactory(PresenterFactory module,
      Provider<AppSettings> appSettingsProvider) {
    // Both arguments are required, but the asserts check this only with assertions enabled.
    assert module != null;
    this.module = module;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public MoreInfoTutorialContract.MoreInfoTutorialPresenter get() {
    // Resolves AppSettings anew on every call; a null presenter raises a NullPointerException.
    return Preconditions.checkNotNull(module.createMoreSettingsPresenter(appSettingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MoreInfoTutorialContract.MoreInfoTutorialPresenter> create(PresenterFactory module, Provider<AppSettings> appSettingsProvider) {
    return new MoreOptionsFactory(module, appSettingsProvider);
  }
}
