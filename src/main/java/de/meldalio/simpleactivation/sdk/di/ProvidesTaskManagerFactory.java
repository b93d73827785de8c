/*
 * Supplies TaskManager2 from CoordinationModule.provideTaskManager, which needs no inputs, so only
 * the module is stored. Each provide() or get() call asks the module again, and a null result
 * throws NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;

public final class ProvidesTaskManagerFactory implements Factory {
  private final CoordinationModule module;

  public ProvidesTaskManagerFactory(CoordinationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Object get() {
    return provide();
  }

  public TaskManager2 provide() {
    return Preconditions.checkNotNull(
        module.provideTaskManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskManager2> create(CoordinationModule module) {
    return new ProvidesTaskManagerFactory(module);
  }
}
