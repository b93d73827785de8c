package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.StatusEvent

/**
 * This event is emitted when a received app has been installed.
 *
 * @param packageName The package name of the installed app.
 */
data class EventAppInstalled(val packageName: String) : StatusEvent
