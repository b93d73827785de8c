/*
 * Adds interruption, reset and free-space reporting to connection and heartbeat handling.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

interface TransferProtocol: Connection, HeartBeat {

    fun interrupt()

    fun resetProtocol()

    fun sendFreeSpace(freeSpace: Long)

}
