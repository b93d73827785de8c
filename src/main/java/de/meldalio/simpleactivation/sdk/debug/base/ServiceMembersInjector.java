/*
 * Dagger members injector for DebugActivity: injectMembers rejects a null target, then assigns its
 * preferences field from the AppSettings provider.
 */
package de.meldalio.simpleactivation.sdk.debug.base;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ServiceMembersInjector implements MembersInjector<DebugActivity> {
  private final Provider<AppSettings> repositoryProvider;

  public ServiceMembersInjector(Provider<AppSettings> repositoryProvider) {
    // A Java assert runs only when assertions are enabled; otherwise a null provider is stored and
    // fails at the first injectMembers call.
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<DebugActivity> create(Provider<AppSettings> repositoryProvider) {
    return new ServiceMembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(DebugActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether activities share one AppSettings depends on
    // the provider's scope.
    instance.preferences = repositoryProvider.get();
  }
}
