package de.meldalio.simpleactivation.sdk.core.network

/**
 * The launcher callback is declared in the network package; this is its name here.
 */
typealias StatusCallback = de.meldalio.simpleactivation.sdk.network.StatusCallback
