/*
 * Builds the backup-side services. These are a transfer controller and a chunk writer that both
 * report through a BackupListener, the TransferEventDispatcher that implements that listener, the
 * LongValueSubject it is given, and the DataServiceRouter used as WifiP2pConnectionCallbacks.
 * Every provider is marked @Singleton, so a scoping injector creates the listener and the subject
 * once. The transfer controller, the writer and the restore services in RestoreModule then all
 * hold the same dispatcher. Only the two transfer providers are open, so a subclass can swap their
 * implementations while the other bindings stay fixed.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.DataServiceRouter
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.TransferEventDispatcher
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject
import de.meldalio.simpleactivation.sdk.business.transfer.TransferControllerImpl
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.business.transfer.WriteProtocol
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import javax.inject.Singleton

/**
 * Provider-only module for backup and restore business logic.
 */
open class BusinessModule2 {

    /**
     * Binds TransferProtocol to TransferControllerImpl. The incoming BackupListener is handed on
     * under the name progressNotifier. Only this controller also receives PersisterFacade and
     * FileCleaner.
     */
    @Singleton
    open fun provideTransferService(
        progressTracker: BackupListener,
        storageManager: FileRepository,
        preferences: AppSettings,
        dataPersister: PersisterFacade,
        sizeProvider: SizeProvider,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable,
        fileCleaner: FileCleaner
    ): TransferProtocol = TransferControllerImpl(
        progressNotifier = progressTracker,
        storageManager = storageManager,
        preferences = preferences,
        fileCleaner = fileCleaner,
        dataPersister = dataPersister,
        sizeProvider = sizeProvider,
        taskManager = taskManager,
        mediaPlayerManager = mediaPlayerManager
    )

    /**
     * Takes the same inputs as the transfer service except the persister and the cleaner, and
     * returns a WriteProtocol as the TransferWriter.
     */
    @Singleton
    open fun provideChunkService(
        progressTracker: BackupListener,
        storageManager: FileRepository,
        sizeProvider: SizeProvider,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable,
        preferences: AppSettings
    ): TransferWriter = WriteProtocol(
        progressNotifier = progressTracker,
        storageManager = storageManager,
        preferences = preferences,
        sizeProvider = sizeProvider,
        taskManager = taskManager,
        mediaPlayerManager = mediaPlayerManager
    )

    /**
     * Takes no inputs. Because the instance is scoped, the dispatcher built below and any other
     * class that injects LongValueSubject receive the same object.
     */
    @Singleton
    fun provideAvailableStorageSubject(
    ): LongValueSubject = LongValueSubject()

    /**
     * Wires the EventBus (as rxBus), AppSettings, the shared LongValueSubject and
     * NotificationProvider into one TransferEventDispatcher. The services in this module and the
     * restorers in RestoreModule receive that dispatcher as their BackupListener.
     */
    @Singleton
    fun provideProgressTracker(
        context: Context,
        bus: EventBus,
        preferences: AppSettings,
        availableStorageSubject: LongValueSubject,
        notificationBuilder: NotificationProvider
    ): BackupListener = TransferEventDispatcher(
        context = context,
        rxBus = bus,
        preferences = preferences,
        availableStorageSubject = availableStorageSubject,
        notificationBuilder = notificationBuilder
    )

    /**
     * DataServiceRouter takes its arguments by position, with AppSettings first and Context
     * second. That is the reverse of this method's parameter order, so keep the order in step if
     * the constructor changes.
     */
    @Singleton
    fun provideCommProtocolBridge(
        context: Context,
        preferences: AppSettings
    ): WifiP2pConnectionCallbacks = DataServiceRouter(preferences, context)
}
