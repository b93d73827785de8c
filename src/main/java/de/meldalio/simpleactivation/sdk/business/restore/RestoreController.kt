package de.meldalio.simpleactivation.sdk.business.restore

import de.meldalio.simpleactivation.sdk.repository.model.InfoData

/**
 * Drives one restore run: start it, cancel it, clear its completion state, or release its
 * resources.
 */
interface RestoreController {
    /**
     * Initialize and start restore process
     *
     * @param infoData [InfoData]
     */
    fun start(infoData: InfoData)
    /**
     * Cancel restore process
     */
    fun cancel()
    /**
     * Clean up/destroy resources
    */
    fun shutdown()


    /**
     * Set back to uninitialized state
     */
    fun reset()
}
