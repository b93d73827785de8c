/*
 * Supplies a TransferWriter by calling TransferModule.provideWriteProtocol with a BackupListener,
 * SizeProvider, TaskManager2 and Pausable, each from its own provider. Field names do not follow
 * the types: settings holds the BackupListener provider, remoteStorage the SizeProvider,
 * accountService the TaskManager2 and accountValidator the Pausable. The module and providers are
 * fixed at construction and read again on each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;

import javax.inject.Provider;

public final class TransferRequestFactory implements Factory<TransferWriter> {
  private final TransferModule module;

  private final Provider<BackupListener> settings;

  private final Provider<SizeProvider> remoteStorage;

  private final Provider<TaskManager2> accountService;

  private final Provider<Pausable> accountValidator;

  public TransferRequestFactory(TransferModule module, Provider<BackupListener> settings,
      Provider<SizeProvider> remoteStorage, Provider<TaskManager2> accountService,
      Provider<Pausable> accountValidator) {
    // Checked only when assertions are enabled; otherwise a null argument leads to
    // NullPointerException when get() runs.
    assert module != null;
    this.module = module;
    assert settings != null;
    this.settings = settings;
    assert remoteStorage != null;
    this.remoteStorage = remoteStorage;
    assert accountService != null;
    this.accountService = accountService;
    assert accountValidator != null;
    this.accountValidator = accountValidator;
  }

  @Override
  public TransferWriter get() {
    return provideTransferRequest();
  }

  public static Factory<TransferWriter> create(TransferModule module,
      Provider<BackupListener> settings, Provider<SizeProvider> remoteStorage,
      Provider<TaskManager2> accountService, Provider<Pausable> accountValidator) {
    return new TransferRequestFactory(module, settings, remoteStorage, accountService, accountValidator);
  }

  public TransferWriter provideTransferRequest() {
    // Providers are read in argument order, settings first and accountValidator last, then a null
    // result throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideWriteProtocol(settings.get(), remoteStorage.get(), accountService.get(), accountValidator.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
