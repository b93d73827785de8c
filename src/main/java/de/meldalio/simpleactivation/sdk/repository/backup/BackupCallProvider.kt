/*
 * Declares a Provider of BackupCall items that can also resolve a call URI to a Call, or null.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.net.Uri

import de.meldalio.simpleactivation.sdk.repository.model.BackupCall
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface BackupCallProvider : Provider<BackupCall> {
    fun getCall(callUri: Uri): Call?
}
