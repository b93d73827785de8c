/*
 * Builds the main receive presenter from six dependencies. provide() reads a Context, an EventBus,
 * AppSettings, an SmsPersister, a SettingsPersister and a WriteSettingsHandler from their
 * Providers and passes them in that order to PresenterFactory.createReceivePresenter. A null
 * presenter is turned into a NullPointerException. create() and the constructor only store the
 * references.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister;
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveContract;

import javax.inject.Provider;

public final class ReceiveScreenFactory implements Factory {
  private final PresenterFactory useCases;

  private final Provider<Context> context;

  private final Provider<EventBus> sessionManager;

  private final Provider<AppSettings> activationRepository;

  private final Provider<SmsPersister> contactRepository;

  private final Provider<SettingsPersister> messageRepository;

  private final Provider<WriteSettingsHandler> settingsRepository;

  /**
   * Stores the Providers without calling them, so constructing this factory does not force any
   * repository or the EventBus to be created.
   */
  public ReceiveScreenFactory(PresenterFactory useCases,
      Provider<Context> context,
      Provider<EventBus> sessionManager,
      Provider<AppSettings> activationRepository,
      Provider<SmsPersister> contactRepository,
      Provider<SettingsPersister> messageRepository,
      Provider<WriteSettingsHandler> settingsRepository) {
    // With assertions disabled, which is the JVM default, these checks are skipped and a null
    // Provider fails only when provide() dereferences it.
    assert useCases != null;
    this.useCases = useCases;
    assert context != null;
    this.context = context;
    assert sessionManager != null;
    this.sessionManager = sessionManager;
    assert activationRepository != null;
    this.activationRepository = activationRepository;
    assert contactRepository != null;
    this.contactRepository = contactRepository;
    assert messageRepository != null;
    this.messageRepository = messageRepository;
    assert settingsRepository != null;
    this.settingsRepository = settingsRepository;
  }

  public static Factory<ReceiveContract.ReceivePresenter> create(
      PresenterFactory useCases,
      Provider<Context> context,
      Provider<EventBus> sessionManager,
      Provider<AppSettings> activationRepository,
      Provider<SmsPersister> contactRepository,
      Provider<SettingsPersister> messageRepository,
      Provider<WriteSettingsHandler> settingsRepository) {
    return new ReceiveScreenFactory(useCases, context, sessionManager, activationRepository, contactRepository, messageRepository, settingsRepository);
  }

  public ReceiveContract.ReceivePresenter provide() {
    // Six get() calls run left to right on each provide(), and nothing is cached between calls.
    // The argument order must match createReceivePresenter's parameters; AppSettings comes third
    // and the three repository-type arguments follow.
    return Preconditions.checkNotNull(
        useCases.createReceivePresenter(this.context.get(), this.sessionManager.get(), this.activationRepository.get(), this.contactRepository.get(), this.messageRepository.get(), this.settingsRepository.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    // Returns Object because the raw Factory type is implemented. The returned value is always the
    // non-null result of provide().
    return provide();
  }
}
