/*
 * Declares a pair of calls that start and stop a heartbeat.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

interface HeartBeat {
    fun startHeartBeat()
    fun stopHeartBeat()
}
