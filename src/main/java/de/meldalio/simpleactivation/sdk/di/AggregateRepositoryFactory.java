/*
 * Assembles a CategoryInfoProvider by handing RepositoryModule2.provideMediaRepository a Context,
 * a FileRepository and ten per-category backup providers: images, videos, audio, documents,
 * contacts, calendar, apps, call log, SMS and settings. All thirteen constructor arguments are
 * stored once in final fields. Each provide call then resolves the twelve providers afresh and
 * asks the module for a new result. Several sibling factories in this package yield the types
 * these providers supply, and a Dagger Factory is itself a Provider, so their instances can fill
 * these slots.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider;

import javax.inject.Provider;

public final class AggregateRepositoryFactory implements Factory {
  private final RepositoryModule2 module;

  private final Provider<Context> contextProvider;

  /**
   * ConfigRepositoryFactory.create returns a Factory of ImageBackupProvider, which fits this slot.
   * CacheRepositoryFactory does the same for the video slot and PreferencesRepositoryFactory for
   * the document slot.
   */
  private final Provider<ImageBackupProvider> imageProvider;

  private final Provider<VideoBackupProvider> videoProvider;

  private final Provider<AudioBackupProvider> audioProvider;

  private final Provider<DocumentBackupProvider> documentProvider;

  /**
   * ActivationRepositoryFactory yields the BackupContactProvider type expected here. When that
   * factory backs this slot, reading it also reads a ContactGroupsSource and a SizeProvider and
   * calls the module once more.
   */
  private final Provider<BackupContactProvider> contactProvider;

  private final Provider<BackupCalendarProvider> calendarProvider;

  private final Provider<AppBackupProvider> appProvider;

  /**
   * SettingsRepositoryFactory yields BackupCallProvider and ProfileRepositoryFactory yields
   * SmsProvider. Both are built from a Context and a SizeProvider.
   */
  private final Provider<BackupCallProvider> callLogProvider;

  private final Provider<SmsProvider> smsProvider;

  /**
   * AudioRepositoryFactory is the factory in this package whose result type is
   * SettingsItemProvider.
   */
  private final Provider<SettingsItemProvider> settingsProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  public AggregateRepositoryFactory(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<ImageBackupProvider> imageProvider,
      Provider<VideoBackupProvider> videoProvider,
      Provider<AudioBackupProvider> audioProvider,
      Provider<DocumentBackupProvider> documentProvider,
      Provider<BackupContactProvider> contactProvider,
      Provider<BackupCalendarProvider> calendarProvider,
      Provider<AppBackupProvider> appProvider,
      Provider<BackupCallProvider> callLogProvider,
      Provider<SmsProvider> smsProvider,
      Provider<SettingsItemProvider> settingsProvider,
      Provider<FileRepository> fileRepositoryProvider) {
    // Asserts act only with assertions enabled; otherwise a null stored here fails in provide, not
    // at construction.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert imageProvider != null;
    this.imageProvider = imageProvider;
    assert videoProvider != null;
    this.videoProvider = videoProvider;
    assert audioProvider != null;
    this.audioProvider = audioProvider;
    assert documentProvider != null;
    this.documentProvider = documentProvider;
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert calendarProvider != null;
    this.calendarProvider = calendarProvider;
    assert appProvider != null;
    this.appProvider = appProvider;
    assert callLogProvider != null;
    this.callLogProvider = callLogProvider;
    assert smsProvider != null;
    this.smsProvider = smsProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert fileRepositoryProvider != null;
    this.fileRepositoryProvider = fileRepositoryProvider;
  }

  public CategoryInfoProvider provide() {
    // All twelve get calls finish before the module runs, left to right in parameter order, so an
    // exception from any provider aborts the build before provideMediaRepository is entered. A
    // null result throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideMediaRepository(
                contextProvider.get(),
                imageProvider.get(),
                videoProvider.get(),
                audioProvider.get(),
                documentProvider.get(),
                contactProvider.get(),
                calendarProvider.get(),
                appProvider.get(),
                callLogProvider.get(),
                smsProvider.get(),
                settingsProvider.get(),
                fileRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }

  /**
   * Takes the same thirteen arguments in the same order as the constructor and returns the new
   * factory typed as a Factory of CategoryInfoProvider.
   */
  public static Factory<CategoryInfoProvider> create(
      RepositoryModule2 module,
      Provider<Context> contextProvider,
      Provider<ImageBackupProvider> imageProvider,
      Provider<VideoBackupProvider> videoProvider,
      Provider<AudioBackupProvider> audioProvider,
      Provider<DocumentBackupProvider> documentProvider,
      Provider<BackupContactProvider> contactProvider,
      Provider<BackupCalendarProvider> calendarProvider,
      Provider<AppBackupProvider> appProvider,
      Provider<BackupCallProvider> callLogProvider,
      Provider<SmsProvider> smsProvider,
      Provider<SettingsItemProvider> settingsProvider,
      Provider<FileRepository> fileRepositoryProvider) {
    return new AggregateRepositoryFactory(
        module,
        contextProvider,
        imageProvider,
        videoProvider,
        audioProvider,
        documentProvider,
        contactProvider,
        calendarProvider,
        appProvider,
        callLogProvider,
        smsProvider,
        settingsProvider,
        fileRepositoryProvider);
  }
}
