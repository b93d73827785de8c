/*
 * Provides a ContentPicker by passing the provider's Context to AppModule.provideSettingsHelper on
 * each get() call, without caching.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.ContentPicker;

import javax.inject.Provider;

public final class NetworkHelperFactory implements Factory<ContentPicker> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public NetworkHelperFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public ContentPicker get() {
    // checkNotNull turns a null return into a NullPointerException with this message rather than
    // letting null be injected.
    return Preconditions.checkNotNull(
        module.provideSettingsHelper(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentPicker> create(AppModule module, Provider<Context> contextProvider) {
    return new NetworkHelperFactory(module, contextProvider);
  }
}
