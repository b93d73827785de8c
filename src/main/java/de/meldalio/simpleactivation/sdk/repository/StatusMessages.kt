/*
 * Formats a WifiP2pManager failure reason as code, dash and text; codes outside ERROR,
 * P2P_UNSUPPORTED and BUSY read like "7-Unknown".
 */
package de.meldalio.simpleactivation.sdk.repository

import android.net.wifi.p2p.WifiP2pManager

class StatusMessages {

    companion object {

        fun describe(status: Int): String {
            val message = when(status) {
                WifiP2pManager.ERROR -> "Error"
                WifiP2pManager.P2P_UNSUPPORTED -> "P2P not supported"
                WifiP2pManager.BUSY -> "Busy"
                else -> "Unknown"
            }
            return status.toString() + "-" + message
        }
    }
}
