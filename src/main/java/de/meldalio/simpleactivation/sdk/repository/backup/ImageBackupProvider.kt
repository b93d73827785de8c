/*
 * Declares the Provider of image BackupFile items.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface ImageBackupProvider : Provider<BackupFile>
