/*
 * Supplies an Android AudioManager by passing a Context to AppModule.provideAudioManager, and
 * rejects a null result.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;
import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AudioManagerFactory implements Factory {
  private final AppModule systemModule;

  private final Provider<Context> context;

  public AudioManagerFactory(AppModule systemModule, Provider<Context> context) {
    assert systemModule != null;
    this.systemModule = systemModule;
    assert context != null;
    this.context = context;
  }

  public static Factory<AudioManager> create(AppModule systemModule,
      Provider<Context> context) {
    return new AudioManagerFactory(systemModule, context);
  }

  /**
   * The Context is read from its Provider on every call, not once at construction. A null from
   * provideAudioManager makes Dagger's Preconditions.checkNotNull throw a NullPointerException
   * carrying the message below.
   */
  public AudioManager provide() {
    return Preconditions.checkNotNull(
        systemModule.provideAudioManager(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Returns Object because the class implements the raw Factory type. Callers that got this
    // object from create() still see a typed Factory.
    return provide();
  }
}
