package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.BackupAction
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode

/**
 * Accessors for device, operation, backup and account state.
 */
interface AppSettings {

    fun getDeviceMode(): DeviceMode

    fun getOperationMode(): OperationMode

    val userId: String

    /**
     * Info, credentials and settings each have their own clear, so any one can be wiped alone.
     */
    fun clearInfo()

    fun clearCredentials()

    fun clearSettings()

    fun isDeviceLocked(): Boolean

    val isBackupEnabled: Boolean

    val isSetupComplete: Boolean

    /**
     * Never null: without stored info data an empty InfoData is returned.
     */
    fun getInfoData(): InfoData

    /**
     * Property form of getInfoData/setInfoData; callers use both forms.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    var infoData: InfoData
        @JvmName("infoData") get() = getInfoData()
        @JvmName("infoData") set(value) = setInfoData(value)

    fun isRegistered(): Boolean

    fun setDeviceMode(deviceMode: DeviceMode)

    fun setOperationMode(operationMode: OperationMode)

    fun setInfoData(infoData: InfoData)

    fun setUserId(userId: String)

    fun setRegistered(registered: Boolean)

    fun isSyncEnabled(): Boolean

    fun setBackupEnabled(backupEnabled: Boolean)

    fun setSyncEnabled(syncEnabled: Boolean)

    fun commit()

    fun reset()

    public companion object {

    }

    fun logout()
    val backupMode: BackupMode
    fun setBackupMode(backupMode: BackupMode)

    fun getBackupAction(): BackupAction
    fun setBackupAction(backupAction: BackupAction)
}
