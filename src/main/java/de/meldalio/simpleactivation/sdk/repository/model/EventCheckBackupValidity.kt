/*
 * Bus event pairing a backup Uri with its validity flag.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.BusEvent

data class EventCheckBackupValidity(val backupUri: Uri, val isValid: Boolean) : BusEvent
