/*
 * Dagger members injector for DeviceTypePage: a null target is refused, and otherwise its
 * preferences field is set from the AppSettings provider.
 */
package de.meldalio.simpleactivation.sdk.debug.pages;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class SessionMembersInjector implements MembersInjector<DeviceTypePage> {
  private final Provider<AppSettings> repositoryProvider;

  public SessionMembersInjector(Provider<AppSettings> repositoryProvider) {
    assert repositoryProvider != null;
    // Asserts are skipped unless assertions are enabled, so a null provider is detected only when
    // get() is reached.
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<DeviceTypePage> create(Provider<AppSettings> repositoryProvider) {
    return new SessionMembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(DeviceTypePage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injectMembers call asks the provider again rather than reusing a value captured at
    // construction.
    instance.preferences = repositoryProvider.get();
  }
}
