/*
 * Contract for backup entries, each exposing an optional Uri locating its data.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

interface BackupItem {
    val backupUri: Uri?
}
