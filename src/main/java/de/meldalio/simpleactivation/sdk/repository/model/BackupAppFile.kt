/*
 * Describes an app package offered for backup, with its size and minimum SDK level, and exposes
 * appUri as the backupUri that BackupItem requires.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupAppFile(val appUri : Uri,
						 val packageName : String,
						 val filePath : String, val label : String,
						 val size: Long,
						 val minSdkVersion: Int) : BackupItem {
	override val backupUri: Uri get() {
		return appUri
	}
	override fun toString(): String {
		return "BackupAppFile(appUri=$appUri, packageName=$packageName, filePath=$filePath, label=$label, size=$size, minSdkVersion=$minSdkVersion)"
	}

}
