/*
 * Starts a clear of transferred data through ClearDataService, but only when the backup mode
 * stored in settings is a create or restore mode for smartphone or desktop. Any other mode only
 * logs a message.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import android.content.Context
import de.meldalio.simpleactivation.sdk.business.transfer.service.ClearDataService
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode
import timber.log.Timber

class ClearDataProcessor(private val context: Context, private val preferences: AppSettings): ClearProcess {

    override fun clearData() {
        // The mode is read from settings on every call, so it reflects the most recent stored
        // value.
        when (BackupMode.getBackupMode(preferences)) {
            BackupMode.CREATE_SMART_PHONE, BackupMode.CREATE_DESKTOP, BackupMode.RESTORE_SMART_PHONE, BackupMode.RESTORE_DESKTOP -> ClearDataService.clear(context)
            else -> Timber.d("No clear process needed")
        }
    }

}
