/*
 * Makes the platform NotificationManager injectable by asking AppModule.provideNotificationManager
 * for one with the current Context on every get().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory<NotificationManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public NotificationManagerFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    // Should the module return null, this throws a NullPointerException, so dependents receive
    // either a NotificationManager or a failure.
    return Preconditions.checkNotNull(
        module.provideNotificationManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NotificationManager> create(AppModule module, Provider<Context> contextProvider) {
    return new NotificationManagerFactory(module, contextProvider);
  }
}
