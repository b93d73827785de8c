/*
 * Binds the business-layer interfaces to their implementations: a tracker that works over
 * LocalBroadcastManager, the AppManager that gathers the restore, transfer and backup protocols,
 * the shared event bus, a permission checker and a TaskManager2. Inputs such as Context,
 * AppSettings and LocalBroadcastManager come from elsewhere in the graph, and AppModule supplies
 * several of them. All five providers are @Singleton, so each binding yields one instance per
 * component.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.AndroidPermissionChecker
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.RxEventBus
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.WifiStateRepository
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.AppManagerImpl
import de.meldalio.simpleactivation.sdk.business.account.TaskManager
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.business.account.TrackerImpl
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.repository.SelectionListener
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import javax.inject.Singleton

@Module
class BusinessModule {
    /**
     * TrackerImpl gets the shared LocalBroadcastManager and AppSettings, so whatever it broadcasts
     * stays within this process.
     */
    @Singleton
    @Provides
    fun provideBroadcastHandler(
        context: Context,
        broadcastManager: LocalBroadcastManager,
        preferences: AppSettings
    ): Tracker = TrackerImpl(context, broadcastManager, preferences)

    /**
     * Arguments are passed by position, so their order must match AppManagerImpl's constructor. As a
     * singleton it keeps every protocol and repository below for the component's lifetime.
     */
    @Singleton
    @Provides
    fun provideAppManager(
        preferences: AppSettings,
        dataPersister: PersisterFacade,
        restoreProtocol: RestoreController,
        readProtocol: TransferProtocol,
        writeProtocol: TransferWriter,
        createBackupProtocol: CreateBackupProtocol,
        restoreBackupProtocol: RestoreBackupProtocol,
        progressNotifier: BackupListener,
        packageRepository: SelectionListener,
        wifiConnector: WifiP2pConnector,
        wifiStateRepository: WifiStateRepository
    ): AppManager = AppManagerImpl(preferences, dataPersister, restoreProtocol, readProtocol, writeProtocol,
        createBackupProtocol, restoreBackupProtocol, progressNotifier, packageRepository, wifiConnector, wifiStateRepository)

    /**
     * Publishers and subscribers reach each other only through the same RxEventBus, so this single
     * instance per component is what connects, for example, the UsbConnectionMonitor from
     * AppModule to its listeners.
     */
    @Provides
    @Singleton
    fun provideRxBus(): EventBus = RxEventBus()

    /**
     * Binds PermissionChecker to AndroidPermissionChecker over the injected context, whatever the
     * method name suggests.
     */
    @Provides
    @Singleton
    fun provideContextHolder(context: Context): PermissionChecker =
        AndroidPermissionChecker(context)

    /**
     * TaskManager is built with no arguments, so this binding needs nothing else from the graph.
     */
    @Provides
    @Singleton
    fun provideWifiStateTracker(): TaskManager2 = TaskManager()
}// end of class
