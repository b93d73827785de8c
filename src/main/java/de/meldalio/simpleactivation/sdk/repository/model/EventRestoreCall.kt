/*
 * Protocol event carrying info data, restored and call-log sizes, and a progress value.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

data class EventRestoreCall(
        val infoData: InfoData,
        val restoredSize: Int,
        val callLogSize: Int,
        val progress: Int
) : ProtocolEvent
