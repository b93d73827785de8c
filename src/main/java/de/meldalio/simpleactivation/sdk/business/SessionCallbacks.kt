/*
 * Callback pair with argument-less ready and closed notifications.
 */
package de.meldalio.simpleactivation.sdk.business

interface SessionCallbacks {

    fun onReady()

    fun onClosed()
}
