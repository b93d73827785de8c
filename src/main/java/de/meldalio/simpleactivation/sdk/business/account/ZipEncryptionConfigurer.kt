/*
 * When the settings report the device as locked, switches the given parameters to AES encryption
 * with a 128-bit key strength and a fixed password. Otherwise the parameters stay unchanged, and a
 * null argument is skipped.
 */
package de.meldalio.simpleactivation.sdk.business.account

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

class ZipEncryptionConfigurer(private val preferences: AppSettings) : ZipParamsConfigurer {

    override fun configure(parameters: ZipParameters?) {
        if (preferences.isDeviceLocked()) {
            // Set encryption
            parameters?.isEncryptFiles = true
            parameters?.encryptionMethod = Zip4jConstants.ENC_METHOD_AES
            parameters?.aesKeyStrength = Zip4jConstants.AES_STRENGTH_128
            parameters?.setPassword("ZIP_PASSWORD_PLACEHOLDER")
        }
    }

}
