/*
 * Supplies a TransferProtocol by calling TransferModule.provideReadProtocol with a BackupListener,
 * AppSettings, TaskManager2 and Pausable from four providers. It takes the same providers as the
 * TransferWriter factory except that AppSettings stands where that one takes a SizeProvider.
 * Nothing is cached; each get() reads all four providers and calls the module anew.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class TransferServiceFactory implements Factory<TransferProtocol> {
  private final TransferModule module;

  private final Provider<BackupListener> settings;

  private final Provider<AppSettings> localStorage;

  private final Provider<TaskManager2> accountService;

  private final Provider<Pausable> accountValidator;

  public TransferServiceFactory(TransferModule module, Provider<BackupListener> settings,
      Provider<AppSettings> localStorage, Provider<TaskManager2> accountService,
      Provider<Pausable> accountValidator) {
    // Enforced only with assertions enabled; a null that passes surfaces as NullPointerException
    // during get().
    assert module != null;
    this.module = module;
    assert settings != null;
    this.settings = settings;
    assert localStorage != null;
    this.localStorage = localStorage;
    assert accountService != null;
    this.accountService = accountService;
    assert accountValidator != null;
    this.accountValidator = accountValidator;
  }

  @Override
  public TransferProtocol get() {
    return provideTransferService();
  }

  public static Factory<TransferProtocol> create(TransferModule module,
      Provider<BackupListener> settings, Provider<AppSettings> localStorage,
      Provider<TaskManager2> accountService, Provider<Pausable> accountValidator) {
    return new TransferServiceFactory(module, settings, localStorage, accountService, accountValidator);
  }

  public TransferProtocol provideTransferService() {
    // Arguments are evaluated left to right, settings through accountValidator, and a null from
    // the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideReadProtocol(settings.get(), localStorage.get(), accountService.get(), accountValidator.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
