package de.meldalio.simpleactivation.sdk.ui.start

/**
 * Fragment callback with communication flow navigation intent
 */
interface StartCallback {
    /**
     * Called to start the setup communication flow
     */
    fun onSetupRequested()
}
