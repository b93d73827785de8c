/*
 * Dagger members injector for TrackingPage: after a null check, injectMembers assigns the page's
 * analyticsTracker field from the Tracker provider.
 */
package de.meldalio.simpleactivation.sdk.debug.pages;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.account.Tracker;

import javax.inject.Provider;

public final class BusinessMembersInjector implements MembersInjector<TrackingPage> {
  private final Provider<Tracker> businessProvider;

  public BusinessMembersInjector(Provider<Tracker> businessProvider) {
    assert businessProvider != null;
    this.businessProvider = businessProvider;
  }

  public static MembersInjector<TrackingPage> create(Provider<Tracker> businessProvider) {
    return new BusinessMembersInjector(businessProvider);
  }

  @Override
  public void injectMembers(TrackingPage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The Tracker is requested anew per injection, so sharing across pages depends on how the
    // provider is scoped.
    instance.analyticsTracker = businessProvider.get();
  }
}
