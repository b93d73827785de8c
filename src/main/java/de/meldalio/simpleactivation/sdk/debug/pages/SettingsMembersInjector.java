/*
 * Dagger members injector for ClearDataPage that fills two fields: preferences from an AppSettings
 * provider and storageManager from a FileRepository provider, after rejecting a null target.
 */
package de.meldalio.simpleactivation.sdk.debug.pages;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

/**
 * Both providers are fixed at construction, and the constructor and create take them in the same
 * order: AppSettings first, then FileRepository.
 */
public final class SettingsMembersInjector implements MembersInjector<ClearDataPage> {
  private final Provider<AppSettings> repositoryProvider;

  private final Provider<FileRepository> settingsProvider;

  public SettingsMembersInjector(Provider<AppSettings> repositoryProvider,
      Provider<FileRepository> settingsProvider) {
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<ClearDataPage> create(Provider<AppSettings> repositoryProvider,
      Provider<FileRepository> settingsProvider) {
    return new SettingsMembersInjector(repositoryProvider, settingsProvider);
  }

  @Override
  public void injectMembers(ClearDataPage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Assignments run in this order; if the second get() throws, preferences is already set while
    // storageManager keeps its previous value.
    instance.preferences = repositoryProvider.get();
    instance.storageManager = settingsProvider.get();
  }
}
