/*
 * Names the two backup operations and lets callers read or store the chosen one through
 * AppSettings, where the actual persistence lives.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

enum class BackupAction {
	CREATE,
	RESTORE;

	companion object {
		fun getBackupAction(preferences: AppSettings): BackupAction? {
			return preferences.getBackupAction()
		}

		fun setBackupAction(
			backupAction: BackupAction,
			preferences: AppSettings
		) {
			preferences.setBackupAction(backupAction)
		}
	}
}
