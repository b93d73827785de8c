/*
 * Lets the host activity tell the visible fragment to cancel.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

interface TransferCancelInteractionListener {
    fun cancel()
}
