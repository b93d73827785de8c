/*
 * Describes an audio file offered for backup, with its path, size, optional extra text and URI,
 * and four int flags for music, ringtone, notification and alarm use. It exposes fileUri as the
 * backupUri that BackupItem requires.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupAudioFile(val fileUri : Uri,
						   val filePath : String,
						   val size : Long,
						   val additionalInfo : String = "",
						   val additionalUri: Uri = Uri.EMPTY,
						   val isMusic : Int,
						   val isRingtone : Int,
						   val isNotification : Int,
						   val isAlarm: Int
) : BackupItem {
	override val backupUri: Uri get() {
		return fileUri
	}

	// The flags are stored as ints; any positive value counts as set
	fun isAlarmFile(): Boolean {
		return isAlarm > 0
	}

	fun isMusicFile(): Boolean {
		return isMusic > 0
	}

	fun isNotificationFile(): Boolean {
		return isNotification > 0
	}

	fun isRingtoneFile(): Boolean {
		return isRingtone > 0
	}

	override fun toString(): String {
		return "BackupAudioFile(fileUri=$fileUri, filePath=$filePath, size=$size, additionalInfo=$additionalInfo, additionalUri=$additionalUri, isMusic=$isMusic, isRingtone=$isRingtone, isNotification=$isNotification, isAlarm=$isAlarm)"
	}
}
