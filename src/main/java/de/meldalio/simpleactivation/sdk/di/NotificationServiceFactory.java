/*
 * Creates a NotificationProvider from three inputs, a Context, an AppSettings and a
 * NotificationManager, by calling AppModule.provideNotificationHelper. The class holds only the
 * module and the three providers and keeps no built instance. Each get() call therefore repeats
 * the provider lookups and the module call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class NotificationServiceFactory implements Factory<NotificationProvider> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  /**
   * Despite the field name, this provider yields AppSettings, the second module argument.
   */
  private final Provider<AppSettings> databaseRepositoryProvider;

  /**
   * Supplies the NotificationManager passed as the third argument.
   */
  private final Provider<NotificationManager> notificationManagerProvider;

  public NotificationServiceFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<AppSettings> databaseRepositoryProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert databaseRepositoryProvider != null;
    this.databaseRepositoryProvider = databaseRepositoryProvider;
    assert notificationManagerProvider != null;
    this.notificationManagerProvider = notificationManagerProvider;
  }

  @Override
  public NotificationProvider get() {
    // Providers are called in argument order: Context, then AppSettings, then NotificationManager.
    // An exception from one stops the rest, and a null result throws a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideNotificationHelper(
            contextProvider.get(),
            databaseRepositoryProvider.get(),
            notificationManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NotificationProvider> create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<AppSettings> databaseRepositoryProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    return new NotificationServiceFactory(
        module, contextProvider, databaseRepositoryProvider, notificationManagerProvider);
  }
}
