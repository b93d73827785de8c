/*
 * Reports whether a Wi-Fi action, such as enabling Wi-Fi, succeeded or failed.
 */
package de.meldalio.simpleactivation.sdk.business

interface WifiActionCallback {
    fun onSuccess()
    fun onFailure()
}
