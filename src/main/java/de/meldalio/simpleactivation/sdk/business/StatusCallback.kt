/*
 * A success or failure callback pair that carries no result value.
 */
package de.meldalio.simpleactivation.sdk.business

interface StatusCallback {
    fun onSuccess()
    fun onFailure()
}
