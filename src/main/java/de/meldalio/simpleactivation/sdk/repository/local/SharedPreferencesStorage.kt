package de.meldalio.simpleactivation.sdk.repository.local

import android.content.SharedPreferences
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.repository.DefaultSmsAppHelper
import de.meldalio.simpleactivation.sdk.repository.model.BackupAction
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode

/**
 * Keeps app settings in SharedPreferences. Enums are saved as their ordinal, so reordering or
 * removing constants changes what stored values mean.
 */
class SharedPreferencesStorage(private var preferences: SharedPreferences) : AppSettings {

    private companion object {
        private const val INFO_DATA_KEY = "info.data.key"
        private const val BACKUP_ACTION_KEY = "backup.action.key"
        private const val BACKUP_MODE_KEY = "backup.mode.key"
        private const val DEVICE_MODE_KEY = "device.mode.key"
        private const val OPERATION_MODE_KEY = "operation.mode.key"
        private const val SMS_APP_KEY = "sms.app.key"
        private const val SWIPE_TUTORIAL_ACCEPTED_KEY = "swipe.tutorial.accepted.key"
        private const val DAGGER_MOCKED_COMPONENT_KEY = "dagger.mocked.component.key"
        private const val BACKUP_ENCRYPTION_KEY = "backup.encryption.key"
        private const val TEALIUM_TRACKING_KEY = "tealium.tracking.key"
        private const val DESKTOP_APP_CONNECTION_STATE_KEY = "desktop.app.connection.state.key"
    }

    override fun getInfoData(): InfoData {
        // When no info data is stored, this JSON of an InfoData with an empty list is parsed
        // instead, so a missing key yields an empty InfoData.
        val default = BackupUtils.toJson(InfoData(emptyList()))
        val stringInfoData = preferences.getString(INFO_DATA_KEY, default)
        return BackupUtils.fromJson(stringInfoData, InfoData::class.java)
    }

    override fun getBackupAction(): BackupAction {
        // A missing key reads as 0, the first BackupAction. A stored index outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        val value = preferences.getInt(BACKUP_ACTION_KEY, 0)
        return BackupAction.values()[value]
    }

    override val backupMode: BackupMode get() {
        // Same ordinal rule as getBackupAction: a missing key gives the first BackupMode.
        val value = preferences.getInt(BACKUP_MODE_KEY, 0)
        return BackupMode.values()[value]
    }

    override fun getDeviceMode(): DeviceMode {
        // Same ordinal rule as getBackupAction: a missing key gives the first DeviceMode.
        val value = preferences.getInt(DEVICE_MODE_KEY, 0)
        return DeviceMode.values()[value]
    }

    override fun getOperationMode(): OperationMode {
        // Same ordinal rule as getBackupAction: a missing key gives the first OperationMode.
        val value = preferences.getInt(OPERATION_MODE_KEY, 0)
        return OperationMode.values()[value]
    }

    override val userId: String get() {
        // Reads the package saved by setUserId, or DefaultSmsAppHelper.noAppPackage when none was
        // saved.
        return preferences.getString(SMS_APP_KEY, DefaultSmsAppHelper.noAppPackage)
    }

    override fun setUserId(packageName: String) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, as
        // do the other setters.
        preferences.edit().putString(SMS_APP_KEY, packageName).apply()
    }

    override fun isRegistered(): Boolean {
        return preferences.getBoolean(SWIPE_TUTORIAL_ACCEPTED_KEY, false)
    }

    override val isBackupEnabled: Boolean get() {
        // Shares its key with clearSettings, which sets true, and logout, which sets false. It
        // reads false until either has run.
        return preferences.getBoolean(DAGGER_MOCKED_COMPONENT_KEY, false)
    }

    override fun reset() {
        // After removal, getInfoData falls back to the empty InfoData.
        preferences.edit().remove(INFO_DATA_KEY).apply()
    }

    override fun clearInfo() {
        // After removal, getBackupMode returns the first BackupMode.
        preferences.edit().remove(BACKUP_MODE_KEY).apply()
    }

    override fun clearSettings() {
        preferences.edit().putBoolean(DAGGER_MOCKED_COMPONENT_KEY, true).apply()
    }

    override fun logout() {
        preferences.edit().putBoolean(DAGGER_MOCKED_COMPONENT_KEY, false).apply()
    }

    override fun setInfoData(infoData: InfoData) {
        preferences.edit().putString(INFO_DATA_KEY, BackupUtils.toJson(infoData)).apply()
    }

    override fun setBackupAction(backupAction: BackupAction) {
        // Stores the ordinal that the matching getter uses as an index into values().
        val value = BackupAction.valueOf(backupAction.name).ordinal
        preferences.edit().putInt(BACKUP_ACTION_KEY, value).apply()
    }

    override fun setBackupMode(backupMode: BackupMode) {
        val value = BackupMode.valueOf(backupMode.name).ordinal
        preferences.edit().putInt(BACKUP_MODE_KEY, value).apply()
    }

    override fun setDeviceMode(deviceMode: DeviceMode) {
        val value = DeviceMode.valueOf(deviceMode.name).ordinal
        preferences.edit().putInt(DEVICE_MODE_KEY, value).apply()
    }

    override fun setOperationMode(operationMode: OperationMode) {
        val value = OperationMode.valueOf(operationMode.name).ordinal
        preferences.edit().putInt(OPERATION_MODE_KEY, value).apply()
    }

    override fun clearCredentials() {
        preferences.edit().putBoolean(SWIPE_TUTORIAL_ACCEPTED_KEY, true).apply()
    }

    override fun setBackupEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(BACKUP_ENCRYPTION_KEY, enabled).apply()
    }

    override fun isDeviceLocked(): Boolean {
        return preferences.getBoolean(BACKUP_ENCRYPTION_KEY, false)
    }

    override fun setRegistered(enabled: Boolean) {
        preferences.edit().putBoolean(TEALIUM_TRACKING_KEY, enabled).apply()
    }

    override fun isSyncEnabled(): Boolean {
        return preferences.getBoolean(TEALIUM_TRACKING_KEY, false)
    }

    override fun setSyncEnabled(connected: Boolean) {
        preferences.edit().putBoolean(DESKTOP_APP_CONNECTION_STATE_KEY, connected).apply()
    }

    override val isSetupComplete: Boolean get() {
        return preferences.getBoolean(DESKTOP_APP_CONNECTION_STATE_KEY, false)
    }

    override fun commit() {
        // After removal, isSetupComplete reads false.
        preferences.edit().remove(DESKTOP_APP_CONNECTION_STATE_KEY).apply()
    }
}
