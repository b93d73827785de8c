/*
 * Provides the transfer layer: the Wi-Fi P2P callback bridge that WifiModule wraps, a single
 * progress dispatcher, and MockReadProtocol and MockWriteProtocol as the TransferProtocol and
 * TransferWriter. Dagger builds the dispatcher before either protocol, since both take it as a
 * parameter.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.DataServiceRouter
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.TransferEventDispatcher
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnectionCallbacks
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.MockReadProtocol
import de.meldalio.simpleactivation.sdk.repository.model.MockWriteProtocol

import javax.inject.Singleton

@Module
class TransferModule {
    /**
     * DataServiceRouter takes preferences before context, the reverse of this method's parameter
     * order. The one instance is shared by MockWifiConnector and WifiP2pStateMonitor.
     */
    @Singleton
    @Provides
    fun provideCommProtocolBridge(context: Context, preferences: AppSettings): WifiP2pConnectionCallbacks {
        return DataServiceRouter(preferences, context)
    }

    /**
     * The one BackupListener shared by the protocols in this module, by BackupWriter,
     * BackupRestoreProtocolImpl and AppManagerImpl. LongValueSubject and NotificationProvider must be
     * bound elsewhere in the graph.
     */
    @Singleton
    @Provides
    fun provideProgressNotifier(
        context: Context,
        bus: EventBus,
        preferences: AppSettings,
        availableStorageSubject: LongValueSubject,
        notificationBuilder: NotificationProvider
    ): BackupListener {
        // The EventBus passed in is the RxEventBus singleton from CoordinationModule.
        return TransferEventDispatcher(
            context,
            bus,
            preferences,
            availableStorageSubject,
            notificationBuilder
        )
    }

    /**
     * AppManagerImpl receives this as its readProtocol; it shares TaskManager2 and Pausable with
     * the backup protocols.
     */
    @Singleton
    @Provides
    fun provideReadProtocol(
        progressTracker: BackupListener,
        preferences: AppSettings,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable
    ): TransferProtocol {
        return MockReadProtocol(
            progressTracker,
            preferences,
            taskManager,
            mediaPlayerManager
        )
    }

    /**
     * This becomes AppManagerImpl's writeProtocol, and its SizeProvider is the same binding
     * BackupWriter takes.
     */
    @Singleton
    @Provides
    fun provideWriteProtocol(
        progressTracker: BackupListener,
        sizeProvider: SizeProvider,
        taskManager: TaskManager2,
        mediaPlayerManager: Pausable
    ): TransferWriter {
        return MockWriteProtocol(
            progressTracker,
            sizeProvider,
            taskManager,
            mediaPlayerManager
        )
    }

}
