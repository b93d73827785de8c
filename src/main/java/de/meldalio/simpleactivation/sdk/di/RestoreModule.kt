/*
 * Builds the restore side: one restorer each for calendars, calendar events, call log, SMS,
 * contacts and settings, plus the RestoreProtocol that receives them all. Five of the six
 * restorers take the BackupListener from BusinessModule2, so their progress goes to the same
 * TransferEventDispatcher as backup progress. RestoreProtocol also reuses the contact and calendar
 * event readers, PersisterFacade, TaskManager2 and Pausable that the backup side receives. Under
 * singleton scope, both directions therefore work on the same instances.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import android.media.AudioManager
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController
import de.meldalio.simpleactivation.sdk.business.restore.RestoreProtocol
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.AccountAssigner
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarEventRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.CallLogRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsRestorer
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import javax.inject.Singleton

class RestoreModule {

    /**
     * Returns a CalendarRestorer under the CalendarLookup interface, which is the type
     * RestoreProtocol receives as calendarRestorer.
     */
    @Singleton
    fun provideCalendarRestorer(
        context: Context,
        storageManager: FileRepository,
        progressNotifier: BackupListener
    ): CalendarLookup = CalendarRestorer(
        context = context,
        storageManager = storageManager,
        progressNotifier = progressNotifier
    )

    /**
     * The only restorer without a BackupListener. Instead it takes AccountAssigner and the
     * ContactGroupsSource that the backup contact reader also uses.
     */
    @Singleton
    fun provideContactRestorer(
        context: Context,
        storageManager: FileRepository,
        accountRepository: AccountAssigner,
        contactGroupProvider: ContactGroupsSource,
    ): ContactRestoreOps = ContactRestorer(
        context = context,
        storageManager = storageManager,
        accountRepository = accountRepository,
        contactGroupProvider = contactGroupProvider,
    )

    /**
     * Also takes a UriCallback as mediaScanner, plus AudioManager and a BitmapStore as
     * displayManager. These mirror the inputs of the settings backup reader.
     */
    @Singleton
    fun provideSettingsRestorer(
        context: Context,
        storageManager: FileRepository,
        progressNotifier: BackupListener,
        mediaScanner: UriCallback,
        audioManager: AudioManager,
        displayManager: BitmapStore
    ): SettingsBatchRestorer = SettingsRestorer(
        context = context,
        storageManager = storageManager,
        progressNotifier = progressNotifier,
        mediaScanner = mediaScanner,
        audioManager = audioManager,
        displayManager = displayManager
    )

    /**
     * The calendar event, call log and SMS restorers share one constructor shape: Context,
     * FileRepository and BackupListener.
     */
    @Singleton
    fun provideCalendarEventRestorer(
        context: Context, storageManager: FileRepository,
        progressNotifier: BackupListener
    ): EventRestorer = CalendarEventRestorer(
        context = context,
        storageManager = storageManager,
        progressNotifier = progressNotifier
    )

    /**
     * Bound as BatchRestorer, which is the type RestoreProtocol takes for call logs.
     */
    @Singleton
    fun provideCallLogRestorer(
        context: Context, storageManager: FileRepository,
        progressNotifier: BackupListener
    ): BatchRestorer = CallLogRestorer(
        context = context,
        storageManager = storageManager,
        progressNotifier = progressNotifier
    )

    /**
     * Bound as SmsBatchRestorer. A new record type would follow this same shape and also need a
     * matching parameter on provideRestoreManager.
     */
    @Singleton
    fun provideSmsRestorer(
        context: Context, storageManager: FileRepository,
        progressNotifier: BackupListener
    ): SmsBatchRestorer = SmsRestorer(
        context = context,
        storageManager = storageManager,
        progressNotifier = progressNotifier
    )

    /**
     * Collects fifteen inputs into RestoreProtocol. The argument named progressTracker is passed
     * on as progressNotifier, and every other argument keeps its name. Because the call uses named
     * arguments, reordering the parameters here does not change the wiring.
     */
    @Singleton
    fun provideRestoreManager(
        context: Context,
        progressTracker: BackupListener,
        mediaScanner: UriCallback,
        contactRestorer: ContactRestoreOps,
        contactProvider: BackupContactProvider,
        calendarRestorer: CalendarLookup,
        calendarEventRestorer: EventRestorer,
        calendarEventProvider: CalendarEventProvider,
        callLogRestorer: BatchRestorer,
        smsRestorer: SmsBatchRestorer,
        settingsRestorer: SettingsBatchRestorer,
        dataPersister: PersisterFacade,
        storageManager: FileRepository,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable
    ): RestoreController = RestoreProtocol(
        context = context,
        progressNotifier = progressTracker,
        mediaScanner = mediaScanner,
        contactRestorer = contactRestorer,
        contactProvider = contactProvider,
        calendarRestorer = calendarRestorer,
        calendarEventRestorer = calendarEventRestorer,
        calendarEventProvider = calendarEventProvider,
        callLogRestorer = callLogRestorer,
        smsRestorer = smsRestorer,
        settingsRestorer = settingsRestorer,
        dataPersister = dataPersister,
        storageManager = storageManager,
        taskManager = taskManager,
        mediaPlayerManager = mediaPlayerManager

    )
}
