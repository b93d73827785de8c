/*
 * Event that reports settings restore progress, carrying restored and total settings counts.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent

data class EventRestoreSettingsItem(
        val infoData: InfoData,
        val restoredSize: Int,
        val settingsSize: Int,
        val progress: Int
) : ProtocolEvent
