/*
 * Opens one TCP socket on port 1155, either as a client with retries or as a host waiting for a
 * single client. State is shared through the connected flag and a volatile cancelled flag that
 * another thread can set. connect tries until a connection succeeds, the flag is set or ten
 * failures occur, and it throws IllegalStateException if no connection results. markDisconnected
 * clears both flags, so a later connect can run again.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import de.meldalio.simpleactivation.sdk.core.navigation.runSafely
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import timber.log.Timber

abstract class SocketProtocol {

    var serverSocket: ServerSocket? = null
        private set

    var socket: Socket? = null
        private set

    protected var connected = false

    @Volatile
    private var cancelled = false

    private val maxRetries = 10

    @Throws(InterruptedException::class)
    fun connect(hostAddress: String) {
        Timber.d("[Protocol] Connecting to host $hostAddress...")
        // Only failed attempts count towards the retry limit
        var attempts = 0
        // If the object is already connected, the loop is skipped and the existing socket stays. A
        // cancel set by another thread is seen only at this check, not during a blocking connect
        // or sleep.
        while (!connected && !cancelled && attempts < maxRetries) {
            /**
             *  Create a new Socket
             *  Bind the Socket to the first available address
             */
            try {
                socket = Socket()
                // Binding to null takes an ephemeral local port on any local address before
                // connecting.
                socket?.bind(null)

                Timber.d("[Protocol] Trying to connectToDevice to $hostAddress...")
                // Each attempt waits at most 5000 ms for the connection to be set up.
                socket?.connect(InetSocketAddress(hostAddress, 1155), 5000)
                connected = socket?.isConnected ?: false
            } catch (e: Exception) {
                attempts++
                val waitTime = attempts * 200
                Timber.e(e, "[Protocol] Connection refused...retry in $waitTime")
                runSafely { socket?.close() }
                socket = null
                Thread.sleep(waitTime.toLong())
            }
        }
        connectOrBreak()
    }

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

    @Throws(IOException::class)
    fun acceptAsHost() {
        Timber.d("[Protocol] Accepting as host on port 1155")
        // This binds the same port 1155 that clients connect to, and it fails with an IOException
        // if the port is already in use.
        serverSocket = ServerSocket(1155)

        Timber.d("[Protocol] Accepting connection...")
        // This blocks until one client connects; only that first connection is kept.
        socket = serverSocket?.accept()
        Timber.d("[Protocol] Connection received...waiting for data...")
        connected = socket?.isConnected ?: false
    }

    fun markDisconnected() {
        Timber.d("[Protocol] Mark socket disconnected...")
        // Clearing cancelled here lets a later connect loop run again.
        cancelled = false
        this.connected = false
    }

    private fun connectOrBreak() {
        if (!connected) {
            throw IllegalStateException("[Protocol] Could not connect to socket.")
        }
    }

    fun isConnected(): Boolean {
        return connected
    }
}
