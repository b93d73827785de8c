/*
 * Lets implementations adjust the given zip parameters in place; the argument may be null.
 */
package de.meldalio.simpleactivation.sdk.business.account

import net.lingala.zip4j.model.ZipParameters

interface ZipParamsConfigurer {
    fun configure(parameters: ZipParameters?)
}
