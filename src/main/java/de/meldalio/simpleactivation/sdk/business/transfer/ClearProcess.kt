/*
 * Contract with one method for clearing data, implemented by ClearDataProcessor.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

interface ClearProcess {
    fun clearData()
}
