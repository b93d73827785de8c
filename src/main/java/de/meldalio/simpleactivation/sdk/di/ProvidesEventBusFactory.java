/*
 * Supplies the EventBus from CoordinationModule.provideEventBus, which takes no inputs, so the
 * factory keeps only the module. Every provide() or get() call invokes the module method again,
 * and a null return throws NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;

public final class ProvidesEventBusFactory implements Factory {
  private final CoordinationModule module;

  public ProvidesEventBusFactory(CoordinationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Object get() {
    return provide();
  }

  public EventBus provide() {
    return Preconditions.checkNotNull(
        module.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventBus> create(CoordinationModule module) {
    return new ProvidesEventBusFactory(module);
  }
}
