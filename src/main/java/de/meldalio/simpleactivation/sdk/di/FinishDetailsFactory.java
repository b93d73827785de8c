/*
 * Wires the receive-finish presenter from eight dependencies, each held behind a Provider: a
 * Context, FileRepository, AppSettings, StatusCallback, EventBus, WriteSettingsHandler, TaskStatus
 * and Tracker. The constructor only stores the module and providers. get() resolves them in that
 * order and hands them to the module's createFinishSmsPresenter, whose result must not be null.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;
import de.meldalio.simpleactivation.sdk.business.account.Tracker;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.network.StatusCallback;
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishContract;

public final class FinishDetailsFactory implements Factory<ReceiveFinishContract.FinishPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<StatusCallback> statusCallbackProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<WriteSettingsHandler> writeSettingsHandlerProvider;

  private final Provider<TaskStatus> taskStatusProvider;

  private final Provider<Tracker> trackerProvider;

  /**
   * Each provider type appears only once in this list, so the compiler catches a swapped argument
   * rather than leaving it to run time.
   */
  public FinishDetailsFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<AppSettings> appSettingsProvider,
      Provider<StatusCallback> statusCallbackProvider,
      Provider<EventBus> eventBusProvider,
      Provider<WriteSettingsHandler> writeSettingsHandlerProvider,
      Provider<TaskStatus> taskStatusProvider,
      Provider<Tracker> trackerProvider) {
    // Checks are active only under -ea. In a normal run a null provider passes here, and the
    // failure moves to get().
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert statusCallbackProvider != null;
    this.statusCallbackProvider = statusCallbackProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert writeSettingsHandlerProvider != null;
    this.writeSettingsHandlerProvider = writeSettingsHandlerProvider;
    assert taskStatusProvider != null;
    this.taskStatusProvider = taskStatusProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ReceiveFinishContract.FinishPresenter get() {
    // The eight get() calls run left to right before createFinishSmsPresenter is invoked. An
    // exception from any provider propagates unchanged, and the module is never called. If the
    // module returns null, checkNotNull throws a NullPointerException whose message names the
    // non-@Nullable contract.
    return Preconditions.checkNotNull(module.createFinishSmsPresenter(context.get(), fileRepositoryProvider.get(), appSettingsProvider.get(), statusCallbackProvider.get(), eventBusProvider.get(), writeSettingsHandlerProvider.get(), taskStatusProvider.get(), trackerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Convenience factory with the same parameters and order as the constructor.
   */
  public static Factory<ReceiveFinishContract.FinishPresenter> create(PresenterFactory module, Provider<Context> context, Provider<FileRepository> fileRepositoryProvider, Provider<AppSettings> appSettingsProvider, Provider<StatusCallback> statusCallbackProvider, Provider<EventBus> eventBusProvider, Provider<WriteSettingsHandler> writeSettingsHandlerProvider, Provider<TaskStatus> taskStatusProvider, Provider<Tracker> trackerProvider) {
    return new FinishDetailsFactory(module, context, fileRepositoryProvider, appSettingsProvider, statusCallbackProvider, eventBusProvider, writeSettingsHandlerProvider, taskStatusProvider, trackerProvider);
  }
}
