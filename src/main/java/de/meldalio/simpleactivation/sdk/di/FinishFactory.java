/*
 * Provides the overview presenter. It keeps providers for a Context, AppSettings, StatusCallback,
 * EventBus and TaskStatus, and on each get() resolves them and passes them in that order to the
 * module's createFinishLauncherPresenter. No provider is touched at construction.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;
import de.meldalio.simpleactivation.sdk.network.StatusCallback;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewContract;

public final class FinishFactory implements Factory<OverviewContract.OverviewPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<StatusCallback> statusCallbackProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<TaskStatus> taskStatusProvider;

  public FinishFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<AppSettings> appSettingsProvider,
      Provider<StatusCallback> statusCallbackProvider,
      Provider<EventBus> eventBusProvider,
      Provider<TaskStatus> taskStatusProvider) {
    // These assertions guard each argument only when enabled at run time. They do not replace the
    // null check that get() applies to the presenter itself.
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert appSettingsProvider != null;
    this.appSettingsProvider = appSettingsProvider;
    assert statusCallbackProvider != null;
    this.statusCallbackProvider = statusCallbackProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert taskStatusProvider != null;
    this.taskStatusProvider = taskStatusProvider;
  }

  @Override
  public OverviewContract.OverviewPresenter get() {
    // A provider that throws aborts the call before the module runs. A null presenter from the
    // module is turned into a NullPointerException with this message.
    return Preconditions.checkNotNull(module.createFinishLauncherPresenter(context.get(), appSettingsProvider.get(), statusCallbackProvider.get(), eventBusProvider.get(), taskStatusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new FinishFactory on every call; callers keep the returned Factory and call get()
   * when they need a presenter.
   */
  public static Factory<OverviewContract.OverviewPresenter> create(PresenterFactory module, Provider<Context> context, Provider<AppSettings> appSettingsProvider, Provider<StatusCallback> statusCallbackProvider, Provider<EventBus> eventBusProvider, Provider<TaskStatus> taskStatusProvider) {
    return new FinishFactory(module, context, appSettingsProvider, statusCallbackProvider, eventBusProvider, taskStatusProvider);
  }
}
