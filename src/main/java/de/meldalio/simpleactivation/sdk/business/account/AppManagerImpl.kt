/*
 * Tears down and resets app state for the send, receive, backup-creation and backup-restore flows
 * by running ordered subsets of small private steps over the injected collaborators. Each public
 * teardown picks its steps: it commits the settings, resets the protocols chosen by the stored
 * modes, stops WiFi, wipes the transfer info and posts a completion event. Several overrides are
 * one-line aliases of another method. resetMainProtocols reads its modes from preferences, so
 * every teardown calls it before clearTransferInfo and resetPreferenceFlags change the stored
 * settings.
 */
package de.meldalio.simpleactivation.sdk.business.account

import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.StatusCallback
import de.meldalio.simpleactivation.sdk.business.WifiP2pConnector
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter
import de.meldalio.simpleactivation.sdk.repository.SelectionListener
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import timber.log.Timber

class AppManagerImpl(
        private val preferences: AppSettings,
        private val dataPersister: PersisterFacade,
        private val restoreProtocol: RestoreController,
        private val readProtocol: TransferProtocol,
        private val writeProtocol: TransferWriter,
        private val createBackupProtocol: CreateBackupProtocol,
        private val restoreBackupProtocol: RestoreBackupProtocol,
        private val progressNotifier: BackupListener,
        private val packageRepository: SelectionListener,
        private val wifiConnector: WifiP2pConnector,
        private val wifiStateRepository: StatusCallback
) : AppManager {

    // Reset the transfer info and the persisted data
    private fun clearTransferInfo() {
        Timber.d("[AppManager] Clear transfer info and persisted data...")

        // Both the settings store and the persisted SMS data are wiped here.
        preferences.reset()
        dataPersister.clearSms()
    }

    // Reset the preference flags
    private fun resetPreferenceFlags() {
        preferences.clearInfo()
    }

    // Stop watching for package changes
    private fun stopPackageWatching() {
        Timber.d("[AppManager] Stop watching for package changes...")

        packageRepository.onFinish()
    }

    // Reset/clear or move to initial state the main business protocols
    private fun resetMainProtocols() {
        Timber.d("[AppManager] Reset main protocols...")

        // The operation mode picks the branch, then the device or backup mode picks the protocols.
        // For example, TRANSFER with RECEIVE resets the reader and the restore controller, and
        // BACKUP with RESTORE_DESKTOP resets the restore-backup protocol and the restore
        // controller. A NONE at any level only logs an error and resets nothing.
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.TRANSFER -> {
                when (DeviceMode.getDeviceMode(preferences)) {
                    DeviceMode.SEND -> writeProtocol.resetProtocol()
                    // The receiving side resets the reader and the restore controller, while the
                    // sending side resets only the writer.
                    DeviceMode.RECEIVE -> {
                        readProtocol.resetProtocol()
                        restoreProtocol.reset()
                    }
                    DeviceMode.NONE -> Timber.e("Invalid device mode! None")
                }
            }
            OperationMode.BACKUP -> {
                when (BackupMode.getBackupMode(preferences)) {
                    BackupMode.CREATE_SMART_PHONE,
                    BackupMode.CREATE_DESKTOP -> createBackupProtocol.reset()
                    BackupMode.RESTORE_SMART_PHONE,
                    BackupMode.RESTORE_DESKTOP -> {
                        restoreBackupProtocol.reset()
                        restoreProtocol.reset()
                    }
                    BackupMode.NONE -> Timber.e("Invalid backup mode! None")
                }
            }
            OperationMode.NONE -> {
                Timber.e("Invalid operation mode! None")
            }
        }
    }

    // Mark finish and post the finish event
    private fun markFinished() {
        Timber.d("[AppManager] Mark finish and post finish event...")

        // Every flow signals completion through onRestoreCompleted, including sending and backup
        // creation.
        progressNotifier.onRestoreCompleted()
    }

    // Disconnect the WiFi
    private fun stopWifi() {
        Timber.d("[AppManager] Stop Wifi...")

        wifiConnector.disconnect()
    }

    // Unregister the WiFi state receiver
    private fun unregisterWifiReceiver() {
        Timber.d("[AppManager] Unregister WiFi State Broadcast receiver")

        // Unregistering is done through the callback's onFailure, which pairs with onSuccess in
        // onScreenStarted for registering.
        wifiStateRepository.onFailure()
    }

    // Clear the USB connection state
    private fun clearUsbState() {
        Timber.d("[AppManager] Clear USB connection state")

        // The USB state is cleared by committing the settings.
        preferences.commit()
    }

    /**
     * This and the other one-line overrides delegate to a sibling method, so both interface names
     * run the same sequence.
     */
    override fun reset() = initialize()

    // Initialize the app state
    override fun initialize() {
        Timber.d("[AppManager] Init app state...")

        // This is the same sequence as finishBackup but without markFinished, so no
        // completion event is posted.
        clearUsbState()
        resetMainProtocols()
        clearTransferInfo()
        resetPreferenceFlags()
    }

    /**
     * Cancelling a send also posts the completion event, because onCloseApp ends with
     * markFinished.
     */
    override fun cancelSend() = onCloseApp()

    // Clear the sender's data
    override fun onCloseApp() {
        Timber.d("[AppManager] Clear sender...")

        // Unlike the receiver path, the sender path neither stops package watching nor commits or
        // clears the preference flags. The WiFi state receiver is unregistered before the
        // connection is dropped.
        resetMainProtocols()
        unregisterWifiReceiver()
        stopWifi()
        clearTransferInfo()
        markFinished()
    }

    override fun cancelReceive() = finishTransfer()

    // Clear the receiver's data
    override fun finishTransfer() {
        Timber.d("[AppManager] Clear receiver...")

        // Only the receiver and restore paths stop package watching, and they do it first, before
        // any protocol is reset.
        stopPackageWatching()
        resetMainProtocols()
        unregisterWifiReceiver()
        stopWifi()
        clearTransferInfo()
        markFinished()
    }

    /**
     * Cancelling a backup runs the full finish sequence, including the completion event.
     */
    override fun cancelBackup() = finishBackup()

    // Clear the backup creator
    override fun finishBackup() {
        Timber.d("[AppManager] Clear backup creator...")

        clearUsbState()
        resetMainProtocols()
        clearTransferInfo()
        resetPreferenceFlags()
        markFinished()
    }

    // Clear the backup restorer
    override fun finishProcess() {
        Timber.d("[AppManager] Clear backup restorer...")

        // This sequence is the backup-creator sequence with package watching stopped first.
        stopPackageWatching()
        clearUsbState()
        resetMainProtocols()
        clearTransferInfo()
        resetPreferenceFlags()
        markFinished()
    }

    override fun startProcess() = startListening()

    // Start watching for package changes
    override fun startListening() {
        Timber.d("[AppManager] Start watching for package changes...")

        // This pairs with stopPackageWatching, which finishTransfer and finishProcess call.
        packageRepository.onStart()
    }

    override fun resumeSession() = onScreenStarted()

    // Register the WiFi state receiver
    override fun onScreenStarted() {
        Timber.d("[AppManager] Register WiFi State broadcast receiver")

        // Registration is done through onSuccess and is undone by unregisterWifiReceiver in
        // onCloseApp and finishTransfer.
        wifiStateRepository.onSuccess()
    }

}
