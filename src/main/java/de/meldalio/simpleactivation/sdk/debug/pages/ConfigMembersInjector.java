/*
 * Dagger members injector for GraphModePage: a null target throws NullPointerException, otherwise
 * its preferences field receives the AppSettings provider's result.
 */
package de.meldalio.simpleactivation.sdk.debug.pages;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ConfigMembersInjector implements MembersInjector<GraphModePage> {
  private final Provider<AppSettings> repositoryProvider;

  public ConfigMembersInjector(Provider<AppSettings> repositoryProvider) {
    // With assertions disabled, a null provider passes silently here and surfaces as a
    // NullPointerException inside injectMembers.
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<GraphModePage> create(Provider<AppSettings> repositoryProvider) {
    return new ConfigMembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(GraphModePage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field is overwritten on each call, so re-injecting the same page replaces any
    // AppSettings it held.
    instance.preferences = repositoryProvider.get();
  }
}
