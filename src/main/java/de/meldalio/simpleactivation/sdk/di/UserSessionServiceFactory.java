/*
 * Builds a ServiceLifecycle from a Context and an EventBus by calling AppModule.provideEventBus.
 * Both inputs are looked up again on each get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;

import javax.inject.Provider;

public final class UserSessionServiceFactory implements Factory<ServiceLifecycle> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  /**
   * Despite its name, this provider supplies the EventBus that the module method receives as its
   * second argument.
   */
  private final Provider<EventBus> userServiceProvider;

  public UserSessionServiceFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<EventBus> userServiceProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert userServiceProvider != null;
    this.userServiceProvider = userServiceProvider;
  }

  @Override
  public ServiceLifecycle get() {
    // The Context provider is called before the EventBus provider; a null ServiceLifecycle throws
    // a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideEventBus(contextProvider.get(), userServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ServiceLifecycle> create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<EventBus> userServiceProvider) {
    return new UserSessionServiceFactory(module, contextProvider, userServiceProvider);
  }
}
