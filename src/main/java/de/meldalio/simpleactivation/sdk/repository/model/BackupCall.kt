/*
 * Models a call-log entry that cannot change; backupUri simply returns callUri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupCall(
    val callUri: Uri,
    val callSize: Long,
    val callDate: Long
) : BackupItem {
    override val backupUri: Uri get() = callUri
}
