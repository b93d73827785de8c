/*
 * Lets implementations set a password on a possibly null zip file, which may throw ZipException.
 */
package de.meldalio.simpleactivation.sdk.business.account

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException

interface ZipPasswordApplier {
    @Throws(ZipException::class)
    fun applyPassword(zipFile: ZipFile?)
}
