/*
 * The fragment tagged as finished must implement this, because ReceiveDataActivity sends back
 * presses to it.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

interface RestorationInteractionListener {

    fun onBackRequested()
}
