/*
 * Types app backup as a Provider of BackupAppFile items and exposes the base APK file name through
 * a companion getter.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupAppFile
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface AppBackupProvider : Provider<BackupAppFile> {

    companion object ApkNames {
        private var baseApkName = "base.apk"
        fun getBaseApkName() = baseApkName
    }
}
