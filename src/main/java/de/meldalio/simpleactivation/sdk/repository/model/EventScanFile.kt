/*
 * Event that reports one scanned file and the scan's progress value.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.business.ProtocolEvent
import java.io.File

data class EventScanFile(val infoData : InfoData, val file: File, val progress: Int) : ProtocolEvent
