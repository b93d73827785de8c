/*
 * Sets a fixed password on the zip file, but only when the settings report the device as locked
 * and the file reports that it is encrypted; otherwise the file is left unchanged.
 */
package de.meldalio.simpleactivation.sdk.business.account

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException

class EncryptedZipPasswordApplier(private val preferences: AppSettings) : ZipPasswordApplier {
    @Throws(ZipException::class)
    override fun applyPassword(zipFile: ZipFile?) {
        if (preferences.isDeviceLocked()) {
            if (zipFile?.isEncrypted as Boolean) {
                zipFile?.setPassword("ZIP_PASSWORD_PLACEHOLDER")
            }
        }
    }
}
