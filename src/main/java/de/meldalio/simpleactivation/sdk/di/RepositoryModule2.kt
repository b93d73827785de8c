/*
 * Builds the per-category backup readers and the BackupCategoryRepository that collects them. The
 * image, audio, document, video and app readers need only a Context. The SMS, call log, calendar,
 * contact and settings readers also take the single DefaultSizeProvider. Some readers take other
 * readers built here, such as the calendar reader taking the event reader and the settings reader
 * taking the audio reader. All providers except the category repository are @Singleton, so those
 * inputs resolve to the same instances the sibling providers produce.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import android.media.AudioManager
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.BackupCategoryRepository
import de.meldalio.simpleactivation.sdk.repository.CategoryInfoProvider
import de.meldalio.simpleactivation.sdk.repository.DefaultSelectionGrouper
import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper
import de.meldalio.simpleactivation.sdk.repository.backup.AndroidCalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.AppBackupScanner
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.AudioBackupScanner
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CallLogProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource
import de.meldalio.simpleactivation.sdk.repository.backup.ContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.DocumentFileProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ImageBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ImageFileProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupProvider
import de.meldalio.simpleactivation.sdk.repository.backup.VideoBackupScanner
import javax.inject.Singleton

class RepositoryModule2 {

    /**
     * Each media and file category gets its own Context-only implementation bound to a
     * category-specific interface, so one category's binding can change without touching the
     * others.
     */
    @Singleton
    fun provideImageProvider(context: Context): ImageBackupProvider = ImageFileProvider(context)

    /**
     * The AudioBackupProvider created here is also injected into the settings reader below, not
     * only into the category repository.
     */
    @Singleton
    fun provideAudioProvider(context: Context): AudioBackupProvider = AudioBackupScanner(context)

    @Singleton
    fun provideDocumentProvider(context: Context): DocumentBackupProvider = DocumentFileProvider(context)

    @Singleton
    fun provideVideoProvider(context: Context): VideoBackupProvider = VideoBackupScanner(context)

    @Singleton
    fun provideApkProvider(context: Context): AppBackupProvider = AppBackupScanner(context)

    /**
     * DefaultSizeProvider has no dependencies. This one instance is shared by the SMS, call log,
     * calendar event, calendar, contact and settings readers, and by the backup transfer services
     * in BusinessModule2.
     */
    @Singleton
    fun provideSizeProvider(): SizeProvider = DefaultSizeProvider()

    /**
     * The same ContactGroupsSource is used by the contact reader here and by the contact restorer
     * in RestoreModule, so backup and restore use one groups reader.
     */
    @Singleton
    fun provideContactGroupProvider(context: Context): ContactGroupsSource = ContactGroupsProvider(context)

    /**
     * Binds SelectionGrouper to DefaultSelectionGrouper, which is built from Context alone.
     */
    @Singleton
    fun provideStorageRepository(context: Context): SelectionGrouper = DefaultSelectionGrouper(context)

    /**
     * The SMS, call log and calendar event readers share one constructor shape: Context plus the
     * shared SizeProvider.
     */
    @Singleton
    fun provideSmsProvider(
        context: Context,
        sizeProvider: SizeProvider
    ): SmsProvider = SmsBackupProvider(context, sizeProvider)

    @Singleton
    fun provideCallLogProvider(
        context: Context,
        sizeProvider: SizeProvider
    ): BackupCallProvider = CallLogProvider(context, sizeProvider)

    /**
     * The CalendarEventProvider built here is injected in two places: into the calendar reader
     * below and into RestoreProtocol.
     */
    @Singleton
    fun provideCalendarEventProvider(
        context: Context,
        sizeProvider: SizeProvider
    ): CalendarEventProvider = AndroidCalendarEventProvider(context, sizeProvider)

    /**
     * Depends on the event reader above, so the injector must resolve CalendarEventProvider before
     * it can build this reader.
     */
    @Singleton
    fun provideCalendarProvider(
        context: Context,
        calendarEventProvider: CalendarEventProvider,
        sizeProvider: SizeProvider
    ): BackupCalendarProvider = CalendarProvider(
        context = context,
        calendarEventProvider = calendarEventProvider,
        sizeProvider = sizeProvider
    )

    /**
     * Besides the shared size and groups readers, the contact reader needs FileRepository, which
     * is supplied from outside this module.
     */
    @Singleton
    fun provideContactProvider(
        context: Context,
        storageManager: FileRepository,
        sizeProvider: SizeProvider,
        contactGroupProvider: ContactGroupsSource
    ): BackupContactProvider = ContactProvider(
        context = context,
        storageManager = storageManager,
        sizeProvider = sizeProvider,
        contactGroupProvider = contactGroupProvider
    )

    /**
     * The settings reader takes the most inputs: the audio reader, the platform AudioManager and a
     * BitmapStore passed under the name displayManager, in addition to storage and sizes.
     */
    @Singleton
    fun provideSettingsProvider(
        context: Context,
        storageManager: FileRepository,
        sizeProvider: SizeProvider,
        audioProvider: AudioBackupProvider,
        audioManager: AudioManager,
        displayManager: BitmapStore
    ): SettingsItemProvider = SettingsBackupProvider(
        context = context,
        storageManager = storageManager,
        sizeProvider = sizeProvider,
        audioProvider = audioProvider,
        audioManager = audioManager,
        displayManager = displayManager
    )

    fun provideMediaRepository(
        context: Context,
        imageProvider: ImageBackupProvider,
        videoProvider: VideoBackupProvider,
        audioProvider: AudioBackupProvider,
        documentProvider: DocumentBackupProvider,
        contactProvider: BackupContactProvider,
        calendarProvider: BackupCalendarProvider,
        apkProvider: AppBackupProvider,
        callLogProvider: BackupCallProvider,
        smsProvider: SmsProvider,
        settingsProvider: SettingsItemProvider,
        storageManager: FileRepository
    ): CategoryInfoProvider = BackupCategoryRepository(
        context = context,
        imageProvider = imageProvider,
        videoProvider = videoProvider,
        audioProvider = audioProvider,
        documentProvider = documentProvider,
        contactProvider = contactProvider,
        calendarProvider = calendarProvider,
        apkProvider = apkProvider,
        callLogProvider = callLogProvider,
        smsProvider = smsProvider,
        settingsProvider = settingsProvider,
        storageManager = storageManager
    )

}
