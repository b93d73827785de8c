/*
 * Types video backup as a Provider that yields plain BackupFile items.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface VideoBackupProvider : Provider<BackupFile>
