/*
 * Types audio backup as a Provider that yields BackupAudioFile items.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupAudioFile
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface AudioBackupProvider : Provider<BackupAudioFile>
