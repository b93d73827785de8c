/*
 * Protocol event carrying info data, a Calendar and an integer progress value.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

data class EventRestoreCalendar(
        val infoData: InfoData,
        val calendar: Calendar,
        val progress: Int
) : ProtocolEvent
