/*
 * Lets the connection fragment tell its host activity which transfer step comes next.
 */
package de.meldalio.simpleactivation.sdk.ui.connect

interface EstablishConnectionCallback {

    fun sendData()

    fun receiveData()
}
