/*
 * Protocol event carrying info data, a calendar name, an entry count and a progress value.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

data class EventRestoreCalendarEntries(
        val infoData: InfoData,
        val calendarName: String,
        val entriesSize: Int,
        val progress: Int
) : ProtocolEvent
