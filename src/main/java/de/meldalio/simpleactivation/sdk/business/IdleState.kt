/*
 * Connection state that overrides nothing and keeps every inherited ConnectionState reaction.
 */
package de.meldalio.simpleactivation.sdk.business

internal class IdleState(wifiConnector: WifiP2pConnector) : ConnectionState(wifiConnector)
