/*
 * Lists installed user apps whose APK file can be read, as BackupAppFile entries for backup.
 * provideBackupItems asks the PackageManager for installed applications. It keeps those that are
 * neither system nor updated-system apps and are not in the companion's exclusion list. For each
 * one it records the APK path, size, label and minimum SDK. APKs that cannot be read are logged
 * and skipped.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.BackupAppFile
import java.io.File
import timber.log.Timber

class AppBackupScanner(private val context: Context) : AppBackupProvider {

    private fun ApplicationInfo.isSystemApp() = (flags and ApplicationInfo.FLAG_SYSTEM) != 0

    private fun ApplicationInfo.isUpdatedSystemApp() =
        (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    /**
     * Both flags must be clear, so a system app with an installed update is not treated as a user
     * app.
     */
    private fun ApplicationInfo.isUserApp() = !isSystemApp() and !isUpdatedSystemApp()

    private fun ApplicationInfo.isExcludedPackage() = packageName in knownPackages

    override fun provideBackupItems(): List<BackupAppFile> {
        val appFileList = mutableListOf<BackupAppFile>()
        val packageManager = context.packageManager
        val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val applications = installedPackages.filter { it.isUserApp() && !it.isExcludedPackage() }
        applications.forEach {
            val apkFile = File(it.sourceDir)
            // ApplicationInfo.minSdkVersion exists only from API 24 (N), so older devices report
            // -1 instead.
            val minVersion =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) it.minSdkVersion else -1
            // Only readable APKs are kept, and their size comes from File.length rather than from
            // the package manager.
            if (FileUtils.helper.isFileReadable(apkFile)) {
                appFileList += BackupAppFile(
                    Uri.fromFile(apkFile),
                    it.packageName,
                    apkFile.absolutePath,
                    it.loadLabel(packageManager).toString(),
                    apkFile.length(),
                    minVersion
                )
            } else {
                Timber.d("[ApkProvider] File: ${apkFile.name} is invalid: [Exists: ${apkFile.exists()}, readable: ${apkFile.canRead()}]")
            }

        }
        return appFileList

    }

    companion object {
        private var simpleActivationPackage = "de.meldalio.simpleactivation"
        private var smartphoneHelpPackage = "de.meldalio.android.smartphonehilfe"

        // Packages that are never offered for backup
        private val knownPackages = listOf(
            simpleActivationPackage,
            smartphoneHelpPackage
        )
    }
}
