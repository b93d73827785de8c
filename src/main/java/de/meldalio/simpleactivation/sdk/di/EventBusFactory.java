/*
 * Dagger factory that returns the EventBus from BusinessModule.provideRxBus. It has no providers,
 * so every get() simply calls the module again, and a null result raises a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;

public final class EventBusFactory implements Factory<EventBus> {
  private final BusinessModule businessModule;

  public EventBusFactory(BusinessModule businessModule) {
    assert businessModule != null;
    this.businessModule = businessModule;
  }

  @Override
  public EventBus get() {
    // The number of EventBus instances depends on provideRxBus and on any scoping applied around
    // this factory.
    return Preconditions.checkNotNull(businessModule.provideRxBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventBus> create(BusinessModule businessModule) {
    return new EventBusFactory(businessModule);
  }
}
