/*
 * Receives the uri of a chosen backup, or a cleared selection.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.net.Uri

interface BackupSelectionCallback {
    fun onBackupSelected(uri: Uri)

    fun onSelectionCleared()
}
