/*
 * Switches Wi-Fi on and starts or stops listening for Wi-Fi P2P state changes.
 */
package de.meldalio.simpleactivation.sdk.business

import de.meldalio.simpleactivation.sdk.repository.StateListener

interface WifiController {
    fun stopListening()
    fun enableWifi(listener: WifiActionCallback?)
    fun startListening(listener: StateListener?)
}
