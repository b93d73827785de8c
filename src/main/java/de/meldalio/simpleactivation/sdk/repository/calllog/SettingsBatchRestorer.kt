/*
 * Declares a settings-item restorer that can also restore a whole list, reporting progress against
 * a total and base.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.Restorer
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem

interface SettingsBatchRestorer : Restorer<SettingsItem> {
    @Throws(InterruptedException::class)
    fun restoreAll(settingsList: List<SettingsItem>, total: Int, progressBase: Int)
}
