package de.meldalio.simpleactivation.sdk.repository

/**
 * Callback for integer state changes and for a reset of state.
 */
interface StateListener {

    fun onStateChanged(state: Int)

    fun onReset()
}
