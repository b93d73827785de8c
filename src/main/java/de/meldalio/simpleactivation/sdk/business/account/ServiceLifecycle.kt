/*
 * Declares a start and stop pair for lifecycle-driven components.
 */
package de.meldalio.simpleactivation.sdk.business.account

interface ServiceLifecycle {
    fun start()
    fun stop()
}
