/*
 * Declares opening a connection to an optional host address, closing it and checking it.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

interface Connection {

    fun initiate(hostAddress: String?)

    fun close()

    fun isConnected(): Boolean

}
