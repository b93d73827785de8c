/*
 * Binds the SDK's coordination-level interfaces to concrete classes for Dagger: a Tracker, the
 * AppManager, an EventBus, a PermissionChecker and a TaskManager2. Every binding is @Singleton, so
 * within one component each interface resolves to a single instance that all its consumers share.
 * AppManagerImpl sits at the top: it takes the transfer, backup, progress and Wi-Fi objects built
 * in the other modules, and Dagger constructs those first because they are its parameters.
 */
package de.meldalio.simpleactivation.sdk.di

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.RxEventBus
import de.meldalio.simpleactivation.sdk.business.StatusCallback
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.AppManagerImpl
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
import de.meldalio.simpleactivation.sdk.repository.model.EmulatorPermissionChecker
import de.meldalio.simpleactivation.sdk.repository.model.MockTaskManager

import javax.inject.Singleton

@Module
class CoordinationModule {
    /**
     * The result is bound under Tracker, so consumers must ask for Tracker, not TrackerImpl; it is
     * built once and reused.
     */
    @Singleton
    @Provides
    fun provideBroadcastNotifier(
        context: Context,
        broadcastManager: LocalBroadcastManager,
        preferences: AppSettings
    ): Tracker {
        return TrackerImpl(context, broadcastManager, preferences)
    }

    @Singleton
    @Provides
    fun provideTransferCoordinator(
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
        wifiStateRepository: StatusCallback
    ): AppManager {
        // Arguments go by position and must follow AppManagerImpl's constructor order.
        // readProtocol and writeProtocol are the MockReadProtocol and MockWriteProtocol singletons
        // from TransferModule, and wifiConnector and wifiStateRepository are the two WifiModule
        // bindings.
        return AppManagerImpl(
            preferences,
            dataPersister,
            restoreProtocol,
            readProtocol,
            writeProtocol,
            createBackupProtocol,
            restoreBackupProtocol,
            progressNotifier,
            packageRepository,
            wifiConnector,
            wifiStateRepository
        )
    }

    @Singleton
    @Provides
    fun provideEventBus(): EventBus {
        return RxEventBus()
    }

    /**
     * EmulatorPermissionChecker is what every PermissionChecker consumer gets; it needs only the
     * Context.
     */
    @Singleton
    @Provides
    fun providePermissionChecker(context: Context): PermissionChecker {
        return EmulatorPermissionChecker(context)
    }

    /**
     * The single MockTaskManager behind TaskManager2 is shared by BackupWriter,
     * BackupRestoreProtocolImpl, DefaultProtocolController, MockReadProtocol and
     * MockWriteProtocol.
     */
    @Singleton
    @Provides
    fun provideTaskManager(): TaskManager2 {
        return MockTaskManager()
    }

}
