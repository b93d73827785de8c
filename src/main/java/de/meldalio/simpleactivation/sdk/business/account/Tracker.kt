package de.meldalio.simpleactivation.sdk.business.account

/**
 * The tracker interface for Simple Activation.
 * It enables/disables Simple Activation's tracking.
 * It is also responsible for triggering broadcasts for tracking.
 */
interface Tracker {

    /**
     * Enables tracking.
     */
    fun enableTracking()

    /**
     * Adds an event to be tracked.
     *
     * @param trackingId The trackId
     * @param isView     Whether the event is a view
     */
    fun trackEvent(trackingId: String, isView: Boolean)

    /**
     * Disables tracking.
     */
    fun disableTracking()

    /**
     * Returns tracking status
     */
    fun isTrackingEnabled(): Boolean

    /**
     * Enables tracking for an integrator.
     */
    fun setupTracking()

}
