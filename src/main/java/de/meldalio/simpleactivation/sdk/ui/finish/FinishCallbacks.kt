/*
 * Two callbacks: one for finishing and one for cancelling.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

interface FinishCallbacks {

    fun onFinished()

    fun onCancelled()

}
