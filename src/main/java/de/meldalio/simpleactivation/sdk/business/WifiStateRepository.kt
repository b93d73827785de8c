package de.meldalio.simpleactivation.sdk.business

/**
 * The Wi-Fi P2P state watcher AppManagerImpl registers and unregisters, under its StatusCallback
 * type: onSuccess registers, onFailure unregisters.
 */
typealias WifiStateRepository = StatusCallback
