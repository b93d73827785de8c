package de.meldalio.simpleactivation.sdk.common.util

import de.meldalio.simpleactivation.sdk.core.navigation.runSafely as runCatchingExceptions

/**
 * runSafely of core.navigation under this package name.
 */
fun runSafely(operation: () -> Unit) = runCatchingExceptions(operation)
