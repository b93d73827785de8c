/*
 * Dagger factory that returns the TaskManager2 built by BusinessModule.provideWifiStateTracker.
 * The result is consumed as an input by CreateBackupProtocolFactory.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;

public final class TaskManagerFactory implements Factory<TaskManager2> {
  private final BusinessModule businessModule;

  public TaskManagerFactory(BusinessModule businessModule) {
    assert businessModule != null;
    this.businessModule = businessModule;
  }

  @Override
  public TaskManager2 get() {
    // With no providers involved, every call goes straight to the module. A null result makes
    // checkNotNull throw NullPointerException.
    return Preconditions.checkNotNull(businessModule.provideWifiStateTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskManager2> create(BusinessModule businessModule) {
    return new TaskManagerFactory(businessModule);
  }
}
