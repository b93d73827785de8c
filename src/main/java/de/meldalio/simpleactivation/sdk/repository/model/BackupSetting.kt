/*
 * Describes one device setting as a backup entry, carrying its Uri, label, path, size and group
 * ids; the setting Uri also serves as the backup Uri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupSetting(
    val settingUri: Uri,
    // Global | Secure | System
    val text: String,
    // SettingValue.SettingName ( e.g. Global.bluetooth_on )
    val path: String,
    val size: Long,
    val additionalInfo: Int,
    val groups: Set<Int>
) : BackupItem {
    override val backupUri: Uri
        get() = settingUri

    /**
     * Leaves text empty and sets additionalInfo to -1.
     */
    constructor(settingUri: Uri, settingPath: String, settingSize: Long, groups: Set<Int>) :
            this(settingUri, String(), settingPath, settingSize, -1, groups)

    /**
     * Sets additionalInfo to -1; callers with a real value use the primary constructor.
     */
    constructor(settingUri: Uri, settingText: String, settingPath: String, settingSize: Long, groups: Set<Int>) :
            this(settingUri, settingText, settingPath, settingSize, -1, groups)
}
