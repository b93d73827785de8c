package de.meldalio.simpleactivation.sdk.util.json

import de.meldalio.simpleactivation.sdk.core.navigation.toJsonBytes as jsonBytes

/**
 * toJsonBytes of core.navigation under this package name.
 */
fun Any.toJsonBytes(): ByteArray = jsonBytes()
