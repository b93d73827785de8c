package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.BackupAction
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode

/**
 * Accessors for device, operation, backup and account state.
 */
internal interface AppSettings {

    fun getDeviceMode(): DeviceMode

    fun getOperationMode(): OperationMode

    fun getUserId(): String

    /**
     * Info, credentials and settings each have their own clear, so any one can be wiped alone.
     */
    fun clearInfo()

    fun clearCredentials()

    fun clearSettings()

    fun isDeviceLocked(): Boolean

    fun isBackupEnabled(): Boolean

    fun isSetupComplete(): Boolean

    /**
     * Nullable, so callers must handle the case where no info data is present.
     */
    fun getInfoData(): InfoData?

    fun isRegistered(): Boolean

    fun setDeviceMode(deviceMode: DeviceMode)

    fun setOperationMode(operationMode: OperationMode)

    fun setInfoData(infoData: InfoData)

    fun setUserId(userId: String)

    fun setRegistered(registered: Boolean)

    fun getSyncEnabled(): Boolean

    fun setBackupEnabled(backupEnabled: Boolean)

    fun setSyncEnabled(syncEnabled: Boolean)

    fun commit()

    fun reset()

    public companion object {

    }

    fun logout()
    fun getBackupMode(): BackupMode
    fun setBackupMode(backupMode: BackupMode)

    fun getBackupAction(): BackupAction
    fun setBackupAction(backupAction: BackupAction)
}
