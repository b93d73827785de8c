/*
 * Yields a FileRepository for injection by calling AppModule.provideStorageManager with a Context
 * taken from its provider, once per get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;

import javax.inject.Provider;

public final class DeviceInfoFactory2 implements Factory<FileRepository> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public DeviceInfoFactory2(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public FileRepository get() {
    // The module method must not return null; if it does, checkNotNull throws a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.provideStorageManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FileRepository> create(AppModule module, Provider<Context> contextProvider) {
    return new DeviceInfoFactory2(module, contextProvider);
  }
}
