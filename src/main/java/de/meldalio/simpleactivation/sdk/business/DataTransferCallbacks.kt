/*
 * Callback pair with argument-less onStart and onStop hooks.
 */
package de.meldalio.simpleactivation.sdk.business

interface DataTransferCallbacks {

    fun onStart()

    fun onStop()
}
