/*
 * Callback pair signalling the start and the finish of a selection.
 */
package de.meldalio.simpleactivation.sdk.repository

interface SelectionListener {

    fun onStart()

    fun onFinish()
}
