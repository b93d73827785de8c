/*
 * Callback pair with argument-less connected and disconnected notifications.
 */
package de.meldalio.simpleactivation.sdk.business

interface ServiceCallbacks {

    fun onConnected()

    fun onDisconnected()
}
