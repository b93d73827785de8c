/*
 * Backup entry for one SMS whose Uri serves as its backup Uri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupSms(
    val smsUri: Uri,
    val smsSize: Long,
    val smsDate: Long
) : BackupItem {
    override val backupUri: Uri
        get() = smsUri
}
