/*
 * Models a file for backup; extra text and URI default to empty, and backupUri returns fileUri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupFile(
    val fileUri: Uri,
    val filePath: String,
    val size: Long,
    val additionalInfo: String = "",
    val additionalUri: Uri = Uri.EMPTY
) : BackupItem {
    override val backupUri : Uri get() = fileUri
}
