/*
 * Builds a BackupListener through TransferModule.provideProgressNotifier from five provided
 * inputs: Context, EventBus, AppSettings, LongValueSubject and NotificationProvider. The providers
 * are stored without being resolved and are only asked inside provide(). Both get() and the typed
 * Factory<BackupListener> returned by create() reach provide().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class ProvidesBackupListenerFactory implements Factory {
  private final TransferModule module;

  private final Provider<Context> contextProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<LongValueSubject> longValueSubjectProvider;

  private final Provider<NotificationProvider> notificationProvider;

  public ProvidesBackupListenerFactory(TransferModule module, Provider<Context> contextProvider,
      Provider<EventBus> eventBusProvider, Provider<AppSettings> appSettingsProvider,
      Provider<LongValueSubject> longValueSubjectProvider,
      Provider<NotificationProvider> notificationProvider) {
    // These asserts run only when assertions are enabled. With them off, a null provider is stored
    // without complaint and fails with NullPointerException in provide().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert longValueSubjectProvider != null;
    this.longValueSubjectProvider = longValueSubjectProvider;
    assert notificationProvider != null;
    this.notificationProvider = notificationProvider;
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * The providers are resolved left to right in the order of provideProgressNotifier's parameters,
   * so a provider that throws stops the later ones from being asked. A null listener from the
   * module throws NullPointerException with the message shown.
   */
  public BackupListener provide() {
    return Preconditions.checkNotNull(
        module.provideProgressNotifier(contextProvider.get(), eventBusProvider.get(), appSettingsProvider.get(), longValueSubjectProvider.get(), notificationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BackupListener> create(TransferModule module,
      Provider<Context> contextProvider, Provider<EventBus> eventBusProvider,
      Provider<AppSettings> appSettingsProvider, Provider<LongValueSubject> longValueSubjectProvider,
      Provider<NotificationProvider> notificationProvider) {
    return new ProvidesBackupListenerFactory(module, contextProvider, eventBusProvider, appSettingsProvider, longValueSubjectProvider, notificationProvider);
  }
}
