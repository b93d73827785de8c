package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupSetting
import de.meldalio.simpleactivation.sdk.repository.model.Item
import de.meldalio.simpleactivation.sdk.repository.model.Provider
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem

/**
 * Provider that transforms [Item] objects into [SettingsItem] objects performing
 * the required steps to check the different settings that are available.
 */
interface SettingsItemProvider : Provider<BackupSetting> {
    /**
     * Turns a stored item into a settings item, given the settings type codes it belongs to.
     */
    fun toSettingsItem(item: Item, groups: List<Int>): SettingsItem
}
