/*
 * Wires the backup side of the SDK: scanning backups, creating and restoring them, clearing data,
 * and the ProtocolController that drives both backup protocols together with the contact,
 * calendar, call-log, SMS and settings providers. BackupWriter takes a ZipParamsConfigurer and
 * BackupRestoreProtocolImpl takes a ZipPasswordApplier, and both are bound at the bottom of this
 * module from AppSettings alone. Each binding is @Singleton, so the protocols built here are the
 * same objects that AppManagerImpl and the ProtocolController receive. The TaskManager2, Pausable
 * and BackupListener they take are shared with the transfer protocols.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.BackupController as DefaultProtocolController
import de.meldalio.simpleactivation.sdk.business.account.EncryptedZipPasswordApplier
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.ZipEncryptionConfigurer
import de.meldalio.simpleactivation.sdk.business.account.ZipParamsConfigurer
import de.meldalio.simpleactivation.sdk.business.account.ZipPasswordApplier
import de.meldalio.simpleactivation.sdk.business.backup.BackupController
import de.meldalio.simpleactivation.sdk.business.backup.BackupRestoreProtocolImpl
import de.meldalio.simpleactivation.sdk.business.backup.BackupWriter
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol
import de.meldalio.simpleactivation.sdk.business.backup.DefaultBackupRepository
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.ClearDataProcessor
import de.meldalio.simpleactivation.sdk.business.transfer.ClearProcess
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider
import de.meldalio.simpleactivation.sdk.repository.backup.BackupInfoProvider
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider
import de.meldalio.simpleactivation.sdk.repository.backup.ZipBackupScanner
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade

import javax.inject.Singleton

@Module
class ServicesModule {
    /**
     * Bound as BackupInfoProvider; ZipBackupScanner needs only the Context.
     */
    @Singleton
    @Provides
    fun provideSystemInfoProvider(context: Context): BackupInfoProvider {
        return ZipBackupScanner(context)
    }

    /**
     * BackupController here is the business.backup interface. The business.account class with the
     * same simple name is imported as DefaultProtocolController, so the two never clash in this
     * file.
     */
    @Singleton
    @Provides
    fun provideBackupRepository(
        context: Context,
        preferences: AppSettings
    ): BackupController {
        return DefaultBackupRepository(context, preferences)
    }

    /**
     * Of the ten arguments, ZipParamsConfigurer resolves to provideBackupEncrypter below and
     * BackupListener to TransferModule's TransferEventDispatcher. All are passed by position in
     * BackupWriter's constructor order.
     */
    @Singleton
    @Provides
    fun provideCreateBackupProtocol(
        context: Context,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable,
        storageManager: FileRepository,
        progressNotifier: BackupListener,
        sizeProvider: SizeProvider,
        dataPersister: PersisterFacade,
        fileCleaner: FileCleaner,
        backupEncrypter: ZipParamsConfigurer,
        mediaScanner: UriCallback
    ): CreateBackupProtocol {
        return BackupWriter(
            context,
            taskManager,
            mediaPlayerManager,
            storageManager,
            progressNotifier,
            sizeProvider,
            dataPersister,
            fileCleaner,
            backupEncrypter,
            mediaScanner
        )
    }

    /**
     * The argument order differs from BackupWriter's: progressNotifier comes before storageManager
     * here, following BackupRestoreProtocolImpl's constructor. backupDecrypter resolves to
     * provideBackupDecrypter below.
     */
    @Singleton
    @Provides
    fun provideRestoreBackupProtocol(
        context: Context,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable,
        progressNotifier: BackupListener,
        storageManager: FileRepository,
        preferences: AppSettings,
        backupDecrypter: ZipPasswordApplier
    ): RestoreBackupProtocol {
        return BackupRestoreProtocolImpl(
            context,
            taskManager,
            mediaPlayerManager,
            progressNotifier,
            storageManager,
            preferences,
            backupDecrypter
        )
    }

    /**
     * Receives the same singleton CreateBackupProtocol and RestoreBackupProtocol that AppManagerImpl
     * also receives, so any state held in them is shared by both controllers.
     */
    @Singleton
    @Provides
    fun provideTransferManager(
        createBackupProtocol: CreateBackupProtocol,
        restoreBackupProtocol: RestoreBackupProtocol,
        taskManager: TaskManager2,
        storageManager: FileRepository,
        dataPersister: PersisterFacade,
        contactProvider: BackupContactProvider,
        calendarProvider: BackupCalendarProvider,
        calendarEventProvider: CalendarEventProvider,
        callLogProvider: BackupCallProvider,
        smsProvider: SmsProvider,
        settingsProvider: SettingsItemProvider,
        mediaScanner: UriCallback,
        fileCleaner: FileCleaner,
        preferences: AppSettings
    ): ProtocolController {
        // DefaultProtocolController is the import alias for business.account.BackupController,
        // bound here as ProtocolController. It depends on both backup protocols but neither
        // depends on it, which keeps the graph free of a cycle Dagger would reject.
        return DefaultProtocolController(
            createBackupProtocol,
            restoreBackupProtocol,
            taskManager,
            storageManager,
            dataPersister,
            contactProvider,
            calendarProvider,
            calendarEventProvider,
            callLogProvider,
            smsProvider,
            settingsProvider,
            mediaScanner,
            fileCleaner,
            preferences
        )
    }

    /**
     * The encrypter and decrypter are separate singletons built from the same AppSettings; one
     * feeds BackupWriter and the other BackupRestoreProtocolImpl.
     */
    @Singleton
    @Provides
    fun provideBackupEncrypter(preferences: AppSettings): ZipParamsConfigurer {
        return ZipEncryptionConfigurer(preferences)
    }

    /**
     * Dagger keys this binding by its return type, ClearProcess. The method name plays no part, so
     * it does not compete with the TransferProtocol binding in TransferModule.
     */
    @Singleton
    @Provides
    fun provideTransferProtocol(
        context: Context,
        preferences: AppSettings
    ): ClearProcess {
        return ClearDataProcessor(context, preferences)
    }

    /**
     * EncryptedZipPasswordApplier is the single ZipPasswordApplier, and within this module only
     * provideRestoreBackupProtocol uses it.
     */
    @Singleton
    @Provides
    fun provideBackupDecrypter(
        preferences: AppSettings
    ): ZipPasswordApplier {
        return EncryptedZipPasswordApplier(preferences)
    }
}
