/*
 * Declares a pair of calls to pause some work and later resume it.
 */
package de.meldalio.simpleactivation.sdk.business.account

interface Pausable {

    fun pause()
    fun resume()

}
