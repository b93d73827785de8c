/*
 * Builds the restore presenter from an EventBus, a ServiceLifecycle, a ProtocolController and a
 * BackupController, each reached through a Provider, plus the module that does the construction.
 * The providers are stored at construction and only asked in get(). get() passes their values to
 * createRestorePresenter in that order and rejects null.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;
import de.meldalio.simpleactivation.sdk.business.backup.BackupController;
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreContract;

public final class RestoreFactory implements Factory<RestoreContract.RestorePresenter> {
  private final PresenterFactory module;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<ServiceLifecycle> serviceLifecycleProvider;

  private final Provider<ProtocolController> protocolControllerProvider;

  private final Provider<BackupController> backupProvider;

  public RestoreFactory(PresenterFactory module,
      Provider<EventBus> eventBusProvider,
      Provider<ServiceLifecycle> serviceLifecycleProvider,
      Provider<ProtocolController> protocolControllerProvider,
      Provider<BackupController> backupProvider) {
    // Each assert precedes its assignment, so with -ea on, a null argument stops construction
    // before that field is set.
    assert module != null;
    this.module = module;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert serviceLifecycleProvider != null;
    this.serviceLifecycleProvider = serviceLifecycleProvider;
    assert protocolControllerProvider != null;
    this.protocolControllerProvider = protocolControllerProvider;
    assert backupProvider != null;
    this.backupProvider = backupProvider;
  }

  @Override
  public RestoreContract.RestorePresenter get() {
    // The four providers are resolved left to right before the module is called, so a provider
    // failure leaves the module untouched. A null return is rejected with this message.
    return Preconditions.checkNotNull(module.createRestorePresenter(eventBusProvider.get(), serviceLifecycleProvider.get(), protocolControllerProvider.get(), backupProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shortcut for the constructor with identical argument order.
   */
  public static Factory<RestoreContract.RestorePresenter> create(PresenterFactory module, Provider<EventBus> eventBusProvider, Provider<ServiceLifecycle> serviceLifecycleProvider, Provider<ProtocolController> protocolControllerProvider, Provider<BackupController> backupProvider) {
    return new RestoreFactory(module, eventBusProvider, serviceLifecycleProvider, protocolControllerProvider, backupProvider);
  }
}
