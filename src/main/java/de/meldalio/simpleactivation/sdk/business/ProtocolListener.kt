package de.meldalio.simpleactivation.sdk.business

/**
 * Implementers receive their ServiceCallbacks through setCallbacks rather than through a
 * constructor.
 */
interface ProtocolListener {
    /**
     * Sets the [ServiceCallbacks] that this listener notifies.
     */
    fun setCallbacks(callbacks: ServiceCallbacks)
}
